/*
 * Lists login regions by name, giving only the last row a bottom drawable and disabling rows whose
 * region is flagged as disabled.
 */
package com.talverio.adapter;

import android.content.Context;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonLoginType;

import java.util.List;

public class RegionAdapter extends BaseListAdapter<RegionAdapter.RegionItem>
{
	public static class RegionItem extends JsonLoginType.LoginTypes
	{
		/**
		 * An extra flag on top of the login type data; convert turns it into the row's enabled
		 * state.
		 */
		private boolean disabled;

		public void setDisabled(boolean disabled)
		{
			this.disabled = disabled;
		}

		public boolean isDisabled()
		{
			return disabled;
		}
	}

	public RegionAdapter(Context context, List<RegionItem> list)
	{
		super(context, list, R.layout.pep_login_region_item);
		init();
	}

	private void init()
	{
	}

	@Override
	public void convert(ViewHolder holder, RegionItem item, int position)
	{
		TextView regionText = (TextView) holder.findView(R.id.login_region_text);
		regionText.setText(item.getLoginTypeName());
		// The bottom drawable is set only for the last position, so in a list of four only row 3
		// gets it.
		regionText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, position == getCount() - 1 ? R.drawable.region_under_line_selector : 0);
		regionText.setEnabled(!item.isDisabled());
	}
}
