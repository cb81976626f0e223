/*
 * Shows an FAQ as an expandable list in which each question is a group with exactly one child, its
 * answer. Questions and answers come from string-array resources, and getArray appends localized
 * extra entries to each. The screen also wires a feedback button (native or older modal, chosen by
 * a feature flag), an underlined terms button that opens the terms dialog, and a close button that
 * goes back.
 */
package com.solvavex.solitaire.ui.modals;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.core.content.ContextCompat;

import com.solvavex.build.Config;
import com.solvavex.build.FeatureDef;
import com.solvavex.build.custom.dimension.DimensionDef;
import com.solvavex.build.custom.dimension.LocalizedStringDimension;
import com.solvavex.solitaire.R;
import com.solvavex.solitaire.ui.views.FontTextView;

public class FaqFragment extends AnalyticsFragment{


	String [] questions={};
	String []answers={};

	/**
	 * Extra questions appended after the resource ones in this order, each skipped when its
	 * localized value is empty. Questions and answers pair by index after each array drops its own
	 * empty extras.
	 */
	public static final LocalizedStringDimension []FAQ_QUESTION_EXTRA={
			new LocalizedStringDimension(DimensionDef.DimensionId.text_ldb_faq_question),
			new LocalizedStringDimension(DimensionDef.DimensionId.text_faq_question_slot_1),
			new LocalizedStringDimension(DimensionDef.DimensionId.text_faq_question_slot_2)
	};
	public static final LocalizedStringDimension []FAQ_ANSWER_EXTRA={
			new LocalizedStringDimension(DimensionDef.DimensionId.text_ldb_faq_answer),
			new LocalizedStringDimension(DimensionDef.DimensionId.text_faq_answer_slot_1),
			new LocalizedStringDimension(DimensionDef.DimensionId.text_faq_answer_slot_2)
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_faq;
	}

	public FaqFragment(){}


	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		ExpandableListView listView=(ExpandableListView)findViewById(R.id.lstFaq);
		// Removes dividers and the default expand arrow, so rows are separated only by their
		// alternating backgrounds.
		listView.setDividerHeight(0);
		listView.setGroupIndicator(null);
		// Both arrays are filled before the adapter is set, because the adapter reads them for
		// counts and text.
		questions=getArray(view.getContext(),R.array.faq_questions,FAQ_QUESTION_EXTRA);
		answers=getArray(view.getContext(),R.array.faq_answers,FAQ_ANSWER_EXTRA);


		listView.setAdapter(new FaqAdapter());

		findViewById(R.id.btnEmail).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The feature flag chooses between the native feedback modal and the older one.
				if(Config.enabled(FeatureDef.FT_ENABLE_NATIVE_FEEDBACK_MODAL)) {
					getNavManager().showFeedback();
				} else {
					getNavManager().showOldFeedback();
				}
			}
		});
		Button button=(Button)view.findViewById(R.id.btnTerms);
		SpannableString content = new SpannableString(button.getText());
		// The span covers the whole label, from 0 to its length, so the entire terms text is
		// underlined.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		button.setText(content);
		findViewById(R.id.btnTerms).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTerms();

			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();

			}
		});

	}

	@Override
	public String getScreenName() {
		return "FAQ";
	}



	private int getQuestionsLength(){
		// With a null array the list has zero groups.
		return questions==null?0:questions.length;
	}

	private class FaqAdapter extends BaseExpandableListAdapter{

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// A new view is built on each call and convertView is not reused.
			FontTextView v=new FontTextView(getActivity());
			v.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// 12 dp converted to pixels for the current density; at density 2.0 this gives 24 px
			// of padding on every side.
			int pad=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,12, getResources().getDisplayMetrics());

			v.setPadding(pad, pad, pad, pad);
			// The background alternates by group parity, and each answer takes its question's
			// color, e.g. group 0 and its answer use list_item_bg1 and group 1 uses list_item_bg2.
			v.setBackgroundColor(ContextCompat.getColor(getContext(),groupPosition%2==0? R.color.list_item_bg1:R.color.list_item_bg2));
			v.setTextColor(ContextCompat.getColor(getContext(),R.color.dialog_brown_text_color));
			v.setTextSize(14);
			// Indexed by group position; a question without a matching answer shows no text.
			v.setText(groupPosition<answers.length?answers[groupPosition]:"");
			return v;
		}

		@Override
		public int getChildrenCount(int arg0) {
			// Every group has exactly one child, which holds the answer.
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			return getQuestionsLength();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			FontTextView v=new FontTextView(getActivity());
			v.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,48, getResources().getDisplayMetrics())));
			v.setGravity(Gravity.CENTER_VERTICAL);
			int pad=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,32, getResources().getDisplayMetrics());

			v.setPadding(pad, 0, 0, 0);
			v.setTypeface(null, Typeface.BOLD);
			v.setBackgroundColor(ContextCompat.getColor(getContext(),groupPosition%2==0? R.color.list_item_bg1:R.color.list_item_bg2));
			v.setTextColor(ContextCompat.getColor(getContext(),R.color.dialog_brown_text_color));
			v.setTextSize(15);
			// Numbering is one-based: group 0 shows as "1. " followed by its question.
			v.setText((groupPosition+1)+". "+questions[groupPosition]);
			return v;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, so they are not reported as stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}


	/**
	 * Resource entries come first, followed by the non-empty extras taken in order from the extra
	 * array. The count of non-empty extras decides how many are appended. For example, 5 resource
	 * entries and 2 non-empty extras give 7 entries. Each extra's get() runs once for counting and
	 * again when copied.
	 */
	private String[] getArray(Context context, int arrayId,LocalizedStringDimension []extra){
		String []array = getResources().getStringArray(arrayId);
		int len=0;
		for(LocalizedStringDimension e:extra){
			if(!TextUtils.isEmpty(e.get(context)))
				len++;
		}
		// resource entries first, then the extra entries
		String []result=new String[len+array.length];
		System.arraycopy(array,0,result,0,array.length);

		// i is the next free slot in result and j walks the extras; i only advances on a non-empty
		// value. With 5 resource entries and extras "", "A", "B", result has size 7: j=0 is
		// skipped, j=1 fills slot 5 and j=2 fills slot 6, and i reaches 7 so the loop stops.
		for(int i=array.length,j=0;i<result.length;j++){
			String s=extra[j].get(context);
			if(!TextUtils.isEmpty(s))
				result[i++]=s;
		}
		return result;
	}
	public void showTerms(){
		// A new terms dialog is created on every tap and shown through the nav manager.
		TosDialogFragment tosFragment=new TosDialogFragment();
		getNavManager().showDialogFragment(tosFragment);
	}
}
