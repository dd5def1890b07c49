/*
 * Holds one message: a creation time in milliseconds (now by default, or supplied), a type, a text
 * and a counter that starts at 0 and is raised by incCount.
 */
package bravaro.GPS_Tag_lib;

public class W_message {
	private long time;
	private String type;
	private String msg;
	private int count;
	@Override
	public String toString() {
		String str="";
		str+=("["+"time="+String.valueOf(time)+";type="+type.replace('S', '@').replace('M', '^')+";msg="+msg.replace('#', '~')+";count="+String.valueOf(count)+"]");
		return str;
		
	}
	
	public W_message(String type,String msg) {
		this.time=System.currentTimeMillis();
		this.type=type;
		this.msg=msg;
		this.count=0;
	}
	
	public W_message(long time,String type,String msg) {
		this.time=time;
		this.type=type;
		this.msg=msg;
		this.count=0;
	}
	
	/**
	 * Increments before returning, so the first call returns 1.
	 */
	public int incCount(){
		this.count++;
		return this.count;
	}
	
	public int getCount(){
		return this.count;
	}
	
	public String getMsg(){
		return this.msg;
	}
	
	public String getType(){
		return this.type;
	}
	
	public long getTime(){
		return this.time;
	}
	
}
