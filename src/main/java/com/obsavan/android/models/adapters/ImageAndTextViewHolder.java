/*
 * Plain holder for one image view and one text view.
 */
package com.obsavan.android.models.adapters;

import android.widget.ImageView;
import android.widget.TextView;

class ImageAndTextViewHolder {
	ImageView image;
	TextView text;
}
