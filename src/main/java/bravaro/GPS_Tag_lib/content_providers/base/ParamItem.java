package bravaro.GPS_Tag_lib.content_providers.base;

/**
 * One value of a param config, a row of "params_list" in CustomParamsDb. Items are equal when
 * their ids are; an item made from a text alone has no row yet and gets NEW_ITEM_ID.
 */
public class ParamItem {

	/**
	 * Id of an item that is not stored yet. CustomParamsDb.updateParam finds no row with it and
	 * inserts the item.
	 */
	public static final long NEW_ITEM_ID = -1;

	private final long id;
	private String text;

	public ParamItem(long id) {
		this.id = id;
	}

	public ParamItem(String text) {
		this(NEW_ITEM_ID);
		this.text = text;
	}

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ParamItem && ((ParamItem) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
