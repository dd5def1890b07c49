/*
 * Binds a caller-owned list of ParamItem to editable rows, each showing its index, an EditText for
 * the item text and a remove button. The list is held by reference, not copied, so edits and
 * removals land in the caller's list, and getList returns that same object. Typed text is written
 * back into the item when its EditText loses focus. add and remove change the list and call
 * notifyDataSetChanged so the view rebinds its rows.
 */
package bravaro.GPS_Tag_lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import bravaro.GPS_Tag_lib.R;
import bravaro.GPS_Tag_lib.content_providers.base.ParamItem;

public class ParamsListAdapter extends BaseAdapter {
	
	private final Context context;
	/**
	 * The same object the constructor received; callers reading it see every edit made through
	 * this adapter.
	 */
	private List<ParamItem> list;
    private final LayoutInflater layoutInflater;

	
	public List<ParamItem> getList() {
		return list;
	}

	public ParamsListAdapter(Context context, List<ParamItem> paramsList) {
		super();
		list = paramsList;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int index) {
		return list.get(index);
	}

	/**
	 * Ids are positions, so they shift after a removal.
	 */
	public long getItemId(int index) {
		return index;
	}

	public View getView(final int index, View view, ViewGroup parent) {
    	 ViewHolder holder;
         // Inflates and caches child views only for new rows; recycled rows reuse the holder
         // stored in their tag.
         if (view == null) {
             view = layoutInflater.inflate(R.layout.params_config_item, null);
             holder = new ViewHolder();

             holder.paramIndex = (TextView) view.findViewById(R.id.param_index);
             holder.paramValue = (EditText) view.findViewById(R.id.param_name);
             holder.remove = (Button) view.findViewById(R.id.remove_button);
             // The shared listener is attached once per inflated view; which item it removes comes
             // from the tag set on every bind.
             holder.remove.setOnClickListener(removeListener);
             view.setTag(holder);
         } else {
             holder = (ViewHolder) view.getTag();
         }
         holder.paramIndex.setText(String.valueOf(index));
         holder.paramValue.setText(list.get(index).getText());
         // The view id carries the row position so the focus listener can locate its item; the id
         // is rewritten on each bind because rows are recycled.
         holder.paramValue.setId(index);
         // A new listener replaces the previous one on every bind, so exactly one listener per
         // EditText is active.
         holder.paramValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					int position = v.getId();
					EditText editTextView = (EditText) v;
					// Guards against a row that loses focus after its item was removed, when its
					// stored position can be past the end of the list.
					if (position < list.size()) {
						ParamItem changedParamItem = list.get(position);
						changedParamItem.setText(editTextView.getText().toString());
					}
				}
			}
		});
         
         // Stores the current position for removeListener, which reads it back through
         // String.valueOf and parseInt.
         holder.remove.setTag(index);
		return view;
	}
	
	public void add(String paramItemName) {
		list.add(new ParamItem(paramItemName));
		super.notifyDataSetChanged();
	}
	
	private void remove(int index) {
		list.remove(index);
		super.notifyDataSetChanged();
	}
	
	private final View.OnClickListener removeListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			remove(Integer.parseInt(String.valueOf(v.getTag())));
		}
		
    };

	private final class ViewHolder {
        public TextView paramIndex;
        public EditText paramValue;
        public Button remove;
    }

}
