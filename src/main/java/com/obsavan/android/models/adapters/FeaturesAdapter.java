/*
 * Shows a list of features in a RecyclerView, one inflated row per feature. onBindViewHolder
 * chooses between right-hand text, an included icon and a delete icon for each row. A tap on the
 * row opens an info dialog with the feature's description when it has one.
 */
package com.obsavan.android.models.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsavan.android.R;
import com.obsavan.android.models.Feature;
import com.obsavan.android.utils.Utilities;

import java.util.List;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.MyViewHolder> {

	private List<Feature> featureList;
	private Activity context;

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView title, text;
		public ImageView iv_included;
		public RelativeLayout layout_feature;
		public ImageView iv_info;
		/**
		 * Drawable from the layout, kept so a recycled row that showed the delete icon can get the
		 * included icon back.
		 */
		private final Drawable includedIcon;


		public MyViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.tv_title);
			text= view.findViewById(R.id.tv_right);
			iv_included= view.findViewById(R.id.iv_included);
			layout_feature= view.findViewById(R.id.layout_feature);
			iv_info = view.findViewById(R.id.iv_info);
			includedIcon = iv_included.getDrawable();
		}
	}


	public FeaturesAdapter(List<Feature> featureList, Activity context) {
		this.featureList = featureList;
		this.context=context;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.single_feature_view, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		// position indexes the list passed to the constructor, which the adapter uses directly.
		final Feature feature = featureList.get(position);
		holder.title.setText(feature.getName());

		// Text wins over the icon, and an available feature without text shows the included icon
		// instead.
		if(feature.getText()!=null){
			holder.text.setText(feature.getText());
			holder.text.setVisibility(View.VISIBLE);
			holder.iv_included.setVisibility(View.GONE);
		}
		else if(feature.isAvailable())
		{
			holder.iv_included.setImageDrawable(holder.includedIcon);
			holder.iv_included.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.GONE);
		}

		// Applied after the branches above, so an unavailable feature always shows the delete
		// icon, even when it has text.
		if(!feature.isAvailable()){
			holder.iv_included.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.GONE);
			holder.iv_included.setImageResource(R.drawable.ic_delete_black);
		}

		holder.layout_feature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Features without a description ignore the tap.
				if(feature.getDescription()!=null){
					Utilities.showMessageDialog(context,Utilities.getString(R.string.info),feature.getDescription());
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return featureList.size();
	}
}
