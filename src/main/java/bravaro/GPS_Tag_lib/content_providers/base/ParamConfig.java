package bravaro.GPS_Tag_lib.content_providers.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom param config, a row of "params" in CustomParamsDb, with its list of items. Configs are
 * equal when their ids are. paramsToSend is a bit set of SEND_TEXT and SEND_NUMBER saying which
 * entries getParamsForSend gives for the last sent item.
 */
public class ParamConfig {

	/** Sends the text of the last sent item as "param&lt;index&gt;:3:&lt;text&gt;". */
	public static final byte SEND_TEXT = 1;
	/** Sends the list position of the last sent item as "param&lt;index&gt;_n:1:&lt;position&gt;". */
	public static final byte SEND_NUMBER = 2;

	public static final boolean DEFAULT_IS_SENDING_ALWAYS = false;
	public static final byte DEFAULT_PARAMS_TO_SEND = SEND_TEXT | SEND_NUMBER;
	/**
	 * No item has been sent yet. Stored item ids start at 1 and unsaved ones are
	 * ParamItem.NEW_ITEM_ID, and a NULL column (the seeded config) also reads as 0.
	 */
	public static final long DEFAULT_LAST_SENT_PARAM_ID = 0;

	private final long id;
	private String name;
	private boolean sendingAlways = DEFAULT_IS_SENDING_ALWAYS;
	private byte paramsToSend = DEFAULT_PARAMS_TO_SEND;
	private long lastSentParamId = DEFAULT_LAST_SENT_PARAM_ID;
	private List<ParamItem> paramsList = new ArrayList<ParamItem>();

	public ParamConfig(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSendingAlways() {
		return sendingAlways;
	}

	public void setSendingAlways(boolean sendingAlways) {
		this.sendingAlways = sendingAlways;
	}

	public byte getParamsToSend() {
		return paramsToSend;
	}

	public void setParamsToSend(byte paramsToSend) {
		this.paramsToSend = paramsToSend;
	}

	public long getLastSentParamId() {
		return lastSentParamId;
	}

	public void setLastSentParamId(long lastSentParamId) {
		this.lastSentParamId = lastSentParamId;
	}

	public List<ParamItem> getParamsList() {
		return paramsList;
	}

	public void setParamsList(List<ParamItem> paramsList) {
		this.paramsList = paramsList;
	}

	/**
	 * The item whose id is lastSentParamId, or null when it is not in the list (nothing sent yet,
	 * or the item was removed).
	 */
	public ParamItem getLastSentParam() {
		int position = paramsList.indexOf(new ParamItem(lastSentParamId));
		return position == -1 ? null : paramsList.get(position);
	}

	/**
	 * Comma-separated name:type:value entries for the last sent item, named after the config's
	 * position index in the config list, as chosen by paramsToSend. For example index 0, item
	 * "Busy" at position 1 gives "param0:3:Busy,param0_n:1:1", and with formatted the readable
	 * "param0 = Busy, param0_n = 1". Null when there is no last sent item or nothing to send.
	 */
	public String getParamsForSend(int index, boolean formatted) {
		ParamItem lastSentParam = getLastSentParam();
		if (lastSentParam == null) {
			return null;
		}
		String name = "param" + index;
		String result = null;
		if ((paramsToSend & SEND_TEXT) != 0) {
			result = formatted ? name + " = " + lastSentParam.getText()
					: name + ":3:" + lastSentParam.getText();
		}
		if ((paramsToSend & SEND_NUMBER) != 0) {
			int position = paramsList.indexOf(lastSentParam);
			String entry = formatted ? name + "_n = " + position : name + "_n:1:" + position;
			result = result == null ? entry : result + (formatted ? ", " : ",") + entry;
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ParamConfig && ((ParamConfig) o).id == id;
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
