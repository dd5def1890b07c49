package bravaro.GPS_Tag_lib.utility;

/**
 * The licence check object W_main holds; release() frees what the check holds when the screen
 * is destroyed. It grants nothing: an unlicensed state is shown by CheckFirman.
 */
public interface Firman {

	void release();

}
