/*
 * Shows each question of a student task as a cell with an index line and a result icon that
 * reflects whether and how the question was marked. The default text and both text sizes are read
 * from resources once in init.
 */
package com.talverio.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.talverio.R;
import com.talverio.bean.JsonStudentTaskInfoBrief;

import java.util.List;

public class QuestionCorrectAdapter extends BaseListAdapter<JsonStudentTaskInfoBrief.QuestionItem> {

    private String defaultText = "";
    private float smallTextSize;
    private float normalTextSize;

    public QuestionCorrectAdapter(Context context, List<JsonStudentTaskInfoBrief.QuestionItem> list) {
        super(context, list, R.layout.student_correct_item);

        init(context);
    }

    private void init(Context context) {
        defaultText = context.getString(R.string.student_correct_item_default);
        smallTextSize = context.getResources().getDimension(R.dimen.text_size_xsmall);
        normalTextSize = context.getResources().getDimension(R.dimen.text_size_normal);
    }

    /**
     * Marked questions get one of three icons by comparing the points scored with the maximum:
     * equal gives right, zero gives wrong, anything else partial. Unmarked ones get the stub icon.
     * A question worth 0 that scored 0 counts as right, because the equality test comes first.
     */
    private int getResultIcon(JsonStudentTaskInfoBrief.QuestionItem item)
    {
        int iconRes = 0;

        if(item.getHas_correctted())
        {
            if(item.getScore() == item.getScore_got())
            {
                iconRes = R.drawable.right;
            }
            else if(0.0 == item.getScore_got())
            {
                iconRes = R.drawable.worry;
            }
            else
            {
                iconRes = R.drawable.halfwrong;
            }
        }
        else
        {
            iconRes = R.drawable.question_answer_stub;
        }

        return iconRes;
    }

    @Override
    public void convert(ViewHolder holder, JsonStudentTaskInfoBrief.QuestionItem item, int position) {
        TextView indexText = (TextView) holder.findView(R.id.question_paper_item_text1);
        TextView resultText = (TextView) holder.findView(R.id.question_paper_item_text2);

        // The selected state follows whether the question was answered, independent of marking.
        indexText.setSelected(item.getHas_answered());
        if(item.getHas_correctted())
        {
            indexText.setText(item.getQuestion_index());
            indexText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        }
        else
        {
            indexText.setText(defaultText);
            indexText.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
        }

        // The stub drawable sits on the left and the result icon on the right.
        resultText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.question_answer_stub, 0, getResultIcon(item), 0);
    }
}
