package com.obsavan.android.models;

import com.obsavan.android.R;
import com.obsavan.android.utils.Utilities;
import java.util.List;

/**
 * A subscription level: its store product id (sku), display text, prices as shown by the store,
 * monthly upload allowance in bytes and the features it includes.
 */
public class CMNSubscriptionLevel {

  private String sku;
  private String text;
  private String price;
  private String originalPrice;
  private long bytesAllowedPerMonth;
  private List<Feature> features;

  public String getSku() {
    return sku;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /** The store's price; until billing has given one, a word that says so. */
  public String getPrice() {
    return price != null ? price : Utilities.getString(R.string.price_unavailable);
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public String getOriginalPrice() {
    return originalPrice;
  }

  public void setOriginalPrice(String originalPrice) {
    this.originalPrice = originalPrice;
  }

  public long getBytesAllowedPerMonth() {
    return bytesAllowedPerMonth;
  }

  public void setBytesAllowedPerMonth(long bytesAllowedPerMonth) {
    this.bytesAllowedPerMonth = bytesAllowedPerMonth;
  }

  public List<Feature> getFeatures() {
    return features;
  }

  public void setFeatures(List<Feature> features) {
    this.features = features;
  }
}
