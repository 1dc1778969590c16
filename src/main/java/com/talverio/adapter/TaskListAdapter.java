/*
 * Builds a task list grouped under section headers: today, yesterday, and one header per month
 * label. getView reuses a TaskViewHolder stored in the row's tag, compares each task with the
 * previous one in getSectionTitleId to decide which header to show, then calls bindTask to fill in
 * the subject, status text, status icon and the optional upload, score or self-correction button.
 * Subject names and colors are looked up by id in the subject list. Whether the task id replaces
 * the status text is read once from a config file when the adapter is built.
 */
package com.talverio.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talverio.R;
import com.talverio.bean.BeanConfig;
import com.talverio.bean.BeanSubject;
import com.talverio.bean.BeanTask;
import com.talverio.bean.BeanTask.Tasks;
import com.talverio.listener.ItemClickListener;
import com.talverio.util.AppUtils;
import com.talverio.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends BaseAdapter
{

	private List<BeanTask.Tasks> tasks;
	private List<BeanSubject.Subject> subjects;
	private int itemLayoutId;
	private LayoutInflater inflater;
	/**
	 * When false, canUpload never shows the upload button for statuses 1 and 5.
	 */
	private boolean answerPaperEnabled = true;
	/**
	 * Seven labels indexed by Time.weekDay, added in order from week_date_0 to week_date_6.
	 */
	private ArrayList<String> weekNames = new ArrayList<String>();

	private BeanTask.DateFunc todayDateFunc;
	private BeanTask.DateFunc yesterdayDateFunc;
	private BeanTask.DateFunc monthDateFunc;

	private Typeface typeface;
	private String endDateLabel;
	private int contentTextColor;
	private int overdueTextColor;
	private String processingLabel;

	private ItemClickListener listener;

	/**
	 * Set once in initResources from the config file; when true, getStatusText shows only the task
	 * id.
	 */
	boolean showTaskId = false;

	/**
	 * The header view ids that getTitleIdByType returns; getView switches on the same three ids.
	 */
	private int[] titleIds = new int[] { R.id.task_item_today_title, R.id.task_item_yesterday_title, R.id.task_item_month_title };

	public class TaskViewHolder
	{
		View todayTitleView;
		View yesterdayTitleView;
		View monthTitleView;
		TextView weekView;
		TextView dayView;
		TextView todayMainText;
		TextView todaySubText;
		TextView yesterdayMainText;
		TextView monthText;

		View contentLayout;
		TextView subjectText;
		TextView mainText;
		TextView subText;
		TextView imageText;
		View bottomExtView;
	}

	public TaskListAdapter(Context context, List<BeanTask.Tasks> tasks, List<BeanSubject.Subject> subjects, int resourceId, boolean answerPaperEnabled, BeanTask.DateFunc todayDateFunc,
			BeanTask.DateFunc yesterdayDateFunc, BeanTask.DateFunc monthDateFunc)
	{
		inflater = LayoutInflater.from(context);
		this.tasks = tasks;
		this.subjects = subjects;
		this.itemLayoutId = resourceId;
		this.answerPaperEnabled = answerPaperEnabled;
		this.todayDateFunc = todayDateFunc;
		this.yesterdayDateFunc = yesterdayDateFunc;
		this.monthDateFunc = monthDateFunc;
		initResources(context);
	}

	public void setListener(ItemClickListener listener)
	{
		this.listener = listener;
	}

	private void initResources(Context context)
	{
		// The config is read only here, so changing the file has no effect until a new adapter is
		// built.
		showTaskId = isTaskIdShown();

		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HYLeMiaoTiJ.ttf");
		endDateLabel = context.getString(R.string.main_task_item_end_date);
		processingLabel = context.getString(R.string.status_processing);
		contentTextColor = context.getResources().getColor(R.color.task_item_content_text);
		overdueTextColor = context.getResources().getColor(R.color.normal_red);

		weekNames.add(context.getString(R.string.week_date_0));
		weekNames.add(context.getString(R.string.week_date_1));
		weekNames.add(context.getString(R.string.week_date_2));
		weekNames.add(context.getString(R.string.week_date_3));
		weekNames.add(context.getString(R.string.week_date_4));
		weekNames.add(context.getString(R.string.week_date_5));
		weekNames.add(context.getString(R.string.week_date_6));
	}

	@Override
	public int getCount()
	{
		// A null or empty task list counts as zero rows, so getItem and getSectionTitleId never
		// touch a null list.
		return tasks == null || tasks.isEmpty() ? 0 : tasks.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions give null, which getView uses to skip binding instead of
		// throwing.
		return tasks == null || tasks.isEmpty() || position < 0 || position >= getCount() ? null : tasks.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Maps type 1, 2 and 3 to the today, yesterday and month header ids; any other type gives 0,
	 * which means no header.
	 */
	private int getTitleIdByType(int typeId)
	{
		int id = 0;
		switch (typeId)
		{
		case 1:
		{
			id = R.id.task_item_today_title;
			break;
		}
		case 2:
		{
			id = R.id.task_item_yesterday_title;
			break;
		}
		case 3:
		{
			id = R.id.task_item_month_title;
			break;
		}
		}
		return id;
	}

	/**
	 * Empty text on either side counts as the same date, so a month task with a missing date_show
	 * never starts a new month header.
	 */
	private boolean isSameDateText(String oldText, String newText)
	{

		if (TextUtils.isEmpty(oldText) || TextUtils.isEmpty(newText))
			return true;

		return oldText.equalsIgnoreCase(newText);
	}

	/**
	 * The first row always gets its type's header. A later row gets one only when its type differs
	 * from the previous row's, or, for type 3, when its date_show differs. For example, types
	 * [1,1,2,3 "Jan",3 "Feb"] give headers at rows 0, 2, 3 and 4.
	 */
	private int getSectionTitleId(Tasks item, int index)
	{
		if (index == 0)
		{
			return getTitleIdByType(item.getType_id());
		}
		else if (index < getCount())
		{
			Tasks oldItem = (Tasks) getItem(index - 1);
			if (oldItem != null)
			{
				if (oldItem.getType_id() != item.getType_id())
					return getTitleIdByType(item.getType_id());

				if (item.getType_id() == 3 && !isSameDateText(oldItem.getDate_show(), item.getDate_show()))
					return getTitleIdByType(item.getType_id());
			}
		}

		return 0;
	}

	/**
	 * Builds "status expectedDate endLabel", for example "Done D end"; when the task is being
	 * handled, the processing label replaces the status name.
	 */
	private String getStatusText(Tasks item)
	{
		if (showTaskId)
		{
			return item.getId() + "";
		}
		else
		{
			String text = item.getStatus_name();
			if (item.getIs_handing())
				text = processingLabel;

			StringBuilder sb = new StringBuilder(text);
			sb.append(' ').append(item.getDate_completed_hope()).append(' ').append(endDateLabel);

			return sb.toString();
		}

	}

	/**
	 * Upload needs the adapter-wide switch and at least one answer paper on the task.
	 */
	private boolean canUpload(Tasks item)
	{
		return answerPaperEnabled && item.getAnswer_paper_total() > 0;
	}

	/**
	 * Linear search by id; an unknown id or a missing list gives an empty name rather than null.
	 */
	private String getSubjectName(int id)
	{
		if (subjects == null || subjects.isEmpty())
			return "";

		for (BeanSubject.Subject s : subjects)
		{
			if (s.getId() == id)
			{
				return s.getName_show();
			}
		}

		return "";
	}

	/**
	 * Unknown subjects fall back to black; known ones take their color from the subject's
	 * css_font_argb text.
	 */
	private int getSubjectColor(int id)
	{
		if (subjects == null || subjects.isEmpty())
			return Color.BLACK;

		for (BeanSubject.Subject s : subjects)
		{
			if (s.getId() == id)
			{
				return AppUtils.parseColor(s.getCss_font_argb());
			}
		}

		return Color.BLACK;
	}

	/**
	 * Shared by every row: the position comes from the tag_index that getView sets on imageText at
	 * each bind, so a recycled view reports its current row.
	 */
	private View.OnClickListener uploadClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (listener != null)
			{
				int index = (Integer) v.getTag(R.id.tag_index);
				listener.onItemClick(v, index);
			}
		}
	};

	/**
	 * Every field of the recycled holder is reset before the status switch. Without this, an
	 * upload button, click listener or TOP gravity from the row's earlier task would stay on the
	 * new one.
	 */
	private void bindTask(Tasks task, TaskViewHolder holder)
	{
		// Statuses 1 and 5 use one frame background, and all other statuses use the other.
		if (task.getStatus() == 1 || task.getStatus() == 5)
			holder.contentLayout.setBackgroundResource(R.drawable.framebackground);
		else
			holder.contentLayout.setBackgroundResource(R.drawable.framebackground_a);
		holder.subjectText.setText(getSubjectName(task.getSubject_id()));
		holder.subjectText.setTextColor(getSubjectColor(task.getSubject_id()));
		holder.mainText.setText(getStatusText(task));
		holder.subText.setText(task.getName());
		holder.mainText.setTextColor(contentTextColor);
		holder.imageText.setVisibility(View.GONE);
		holder.imageText.setBackgroundResource(R.color.normal_transparent);
		holder.imageText.setText("");
		holder.imageText.setOnClickListener(null);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.imageText.getLayoutParams();
		params.gravity = Gravity.CENTER_VERTICAL;

		switch (task.getStatus())
		{
		case 1: // 待完成
		{
			holder.mainText.setTextColor(overdueTextColor);
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_tobecompleted, 0, 0, 0);
			if (canUpload(task))
			{
				holder.imageText.setBackgroundResource(R.drawable.task_upload);
				holder.imageText.setOnClickListener(uploadClickListener);
				holder.imageText.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 2: // 待批改
		{
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_correctin, 0, 0, 0);
			break;
		}
		case 3: // 已批改
		{
			holder.imageText.setBackgroundResource(R.drawable.arrow_score_student);
			holder.imageText.setText(task.getScore_percent_text());
			holder.imageText.setVisibility(View.VISIBLE);
			params.gravity = Gravity.TOP;
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_alreadycorrecting, 0, 0, 0);
			break;
		}
		case 4: // 未提交
		{
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_notsubmitted, 0, 0, 0);
			break;
		}
		case 5: // 继续作答
		{
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_continuetoanswer, 0, 0, 0);
			if (canUpload(task))
			{
				holder.imageText.setBackgroundResource(R.drawable.task_upload);
				holder.imageText.setOnClickListener(uploadClickListener);
				holder.imageText.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 6: // 自批
		{
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_correctin, 0, 0, 0);
			holder.imageText.setBackgroundResource(R.drawable.self_correction);
			holder.imageText.setOnClickListener(uploadClickListener);
			{
				holder.imageText.setVisibility(View.VISIBLE);
			}
			break;
		}
		}

		// Applied after the switch so a task being handled always gets the in-progress icon and
		// loses any button the status case showed.
		if (task.getIs_handing())
		{
			holder.mainText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_correctin, 0, 0, 0);
			holder.imageText.setVisibility(View.GONE);
		}

		// The params object is changed in place above; setting it back makes the gravity change
		// take effect.
		holder.imageText.setLayoutParams(params);

	}

	private String getWeekName(Time t)
	{
		// Time.weekDay runs from 0 (Sunday) to 6, matching the seven entries in weekNames.
		int weekIndex = t.weekDay;
		return weekNames.get(weekIndex);
	}

	private String getMonthDay(Time t)
	{
		return String.valueOf(t.monthDay);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TaskViewHolder viewHolder;

		if (convertView == null)
		{
			// Inflated without a parent; the holder is built once and stored in the tag, so later
			// binds skip the lookups.
			convertView = inflater.inflate(itemLayoutId, null);
			viewHolder = new TaskViewHolder();

			viewHolder.todayTitleView = convertView.findViewById(R.id.task_item_today_title);
			viewHolder.yesterdayTitleView = convertView.findViewById(R.id.task_item_yesterday_title);
			viewHolder.monthTitleView = convertView.findViewById(R.id.task_item_month_title);
			viewHolder.weekView = (TextView) convertView.findViewById(R.id.task_item_date_week);
			viewHolder.dayView = (TextView) convertView.findViewById(R.id.task_item_date_day);
			viewHolder.todayMainText = (TextView) convertView.findViewById(R.id.task_item_today_main_text);
			viewHolder.todaySubText = (TextView) convertView.findViewById(R.id.task_item_today_sub_text);
			viewHolder.yesterdayMainText = (TextView) convertView.findViewById(R.id.task_item_yesterday_main_text);
			viewHolder.monthText = (TextView) convertView.findViewById(R.id.task_item_month_text);
			viewHolder.contentLayout = convertView.findViewById(R.id.task_item_content_layout);
			viewHolder.subjectText = (TextView) convertView.findViewById(R.id.task_item_subject);
			viewHolder.subjectText.setTypeface(typeface);
			viewHolder.mainText = (TextView) convertView.findViewById(R.id.task_item_content_main);
			viewHolder.subText = (TextView) convertView.findViewById(R.id.task_item_content_sub);
			viewHolder.imageText = (TextView) convertView.findViewById(R.id.task_item_content_image);
			viewHolder.bottomExtView = convertView.findViewById(R.id.task_item_btm_ext);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TaskViewHolder) convertView.getTag();
		}

		// Refreshed on every bind, before the null check, so the upload handler always reads this
		// row's position.
		viewHolder.imageText.setTag(R.id.tag_index, position);

		Tasks task = (Tasks) getItem(position);
		if (task != null)
		{
			int titleId = getSectionTitleId(task, position);

			// All three headers are hidden first, because a recycled view may still show a header
			// from another row.
			viewHolder.todayTitleView.setVisibility(View.GONE);
			viewHolder.yesterdayTitleView.setVisibility(View.GONE);
			viewHolder.monthTitleView.setVisibility(View.GONE);

			switch (titleId)
			{
			case R.id.task_item_today_title:
			{
				viewHolder.todayMainText.setText(todayDateFunc.getText());
				viewHolder.todaySubText.setText(todayDateFunc.getSubtitle());
				viewHolder.todayTitleView.setVisibility(View.VISIBLE);
				// The today header shows the current weekday and day of month in the fixed GMT+8
				// zone, whatever the device zone is.
				Time t = new Time("GMT+8");
				t.setToNow();
				viewHolder.weekView.setText(getWeekName(t));
				viewHolder.dayView.setText(getMonthDay(t));
				break;
			}
			case R.id.task_item_yesterday_title:
			{
				viewHolder.yesterdayMainText.setText(yesterdayDateFunc.getText());
				viewHolder.yesterdayTitleView.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.task_item_month_title:
			{
				viewHolder.monthText.setText(task.getDate_show());
				viewHolder.monthTitleView.setVisibility(View.VISIBLE);
				break;
			}
			}

			bindTask(task, viewHolder);
			// The bottom extension shows only on the last row, where position equals getCount() -
			// 1.
			viewHolder.bottomExtView.setVisibility(position >= (getCount() - 1) ? View.VISIBLE : View.GONE);

		}

		return convertView;
	}

	/**
	 * Returns false when config.txt is missing, is not a file, has empty text or fails to parse
	 * with Gson; otherwise it returns the parsed showTaskId value.
	 */
	private boolean isTaskIdShown()
	{
		File folder = new File(StorageUtils.CONFIG_DIR);
		File configFile = new File(folder, "config.txt");
		if (configFile == null || !configFile.exists() || !configFile.isFile())
			return false;

		BeanConfig config = null;

		String text = StorageUtils.readFileText(configFile);
		if (!TextUtils.isEmpty(text))
		{
			try
			{
				config = new Gson().fromJson(text, BeanConfig.class);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				config = null;
			}

		}

		if (config != null)
		{
			return config.getShowTaskId();
		}

		return false;
	}
}
