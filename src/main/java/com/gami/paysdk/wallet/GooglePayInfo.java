/*
 * Carries one purchase request between apps as a Parcelable. The constructor sets the first six
 * fields, setters set the rest, and writeToParcel and the Parcel constructor move all fifteen
 * fields in one fixed order. PayResultActivityTest sends a filled instance and expects the same
 * class back with byte-identical parcel data, so any change to the field order must be made on
 * both sides at once.
 */
package com.gami.paysdk.wallet;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pay info in the form that apps with the gami pay SDK send; CommonPayInfo reads it and builds it
 * back. The constructor takes the SKU as extra and the wallet package as description; setToken
 * writes the merchant id.
 */
public class GooglePayInfo implements Parcelable {

  private String merchantId;
  private String productName;
  private String orderId;
  private int price;
  private String extra;
  private String description;
  private String userId;
  private String notifyUrl;
  private String callbackUrl;
  private String sign;
  private String subject;
  private String body;
  /**
   * attach exists only in this form. The jodo form has walletPn in its place and keeps extra in a
   * later slot, so the two classes do not line up even where their field names match.
   */
  private String attach;
  /**
   * Stays 0 until setQuantity is called or a parcel supplies it. The same holds for sandbox, which
   * stays false, and for the string fields after description, which stay null.
   */
  private int quantity;
  private boolean sandbox;

  /**
   * The context argument is not stored.
   */
  public GooglePayInfo(Context ctx, String merchantId, String productName, String orderId,
      int price, String extra, String description) {
    this.merchantId = merchantId;
    this.productName = productName;
    this.orderId = orderId;
    this.price = price;
    this.extra = extra;
    this.description = description;
  }

  public String getMerchantId() {
    return merchantId;
  }

  public String getProductName() {
    return productName;
  }

  public String getOrderId() {
    return orderId;
  }

  public int getPrice() {
    return price;
  }

  public String getExtra() {
    return extra;
  }

  public String getDescription() {
    return description;
  }

  public String getUserId() {
    return userId;
  }

  public String getNotifyUrl() {
    return notifyUrl;
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  public String getSign() {
    return sign;
  }

  public String getSubject() {
    return subject;
  }

  public String getBody() {
    return body;
  }

  public String getAttach() {
    return attach;
  }

  public int getQuantity() {
    return quantity;
  }

  public boolean isSandbox() {
    return sandbox;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setNotifyUrl(String notifyUrl) {
    this.notifyUrl = notifyUrl;
  }

  /**
   * There is no token field: the value lands in merchantId, overwriting what the constructor set,
   * and getMerchantId then returns it.
   */
  public void setToken(String merchantId) {
    this.merchantId = merchantId;
  }

  public void setCallbackUrl(String callbackUrl) {
    this.callbackUrl = callbackUrl;
  }

  public void setSign(String sign) {
    this.sign = sign;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setAttach(String attach) {
    this.attach = attach;
  }

  public void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  public void setSandbox(boolean sandbox) {
    this.sandbox = sandbox;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Each write pairs with the read at the same position in the Parcel constructor. Parcel
    // carries no field names, so adding or moving one field on one side misreads every field after
    // it. Null strings pass through, since writeString records null and readString gives it back.
    dest.writeString(merchantId);
    dest.writeString(productName);
    dest.writeString(orderId);
    dest.writeInt(price);
    dest.writeString(extra);
    dest.writeString(description);
    dest.writeString(userId);
    dest.writeString(notifyUrl);
    dest.writeString(callbackUrl);
    dest.writeString(sign);
    dest.writeString(subject);
    dest.writeString(body);
    dest.writeString(attach);
    dest.writeInt(quantity);
    // Sent as 1 or 0; the reader takes any non-zero int as true.
    dest.writeInt(sandbox ? 1 : 0);
  }

  protected GooglePayInfo(Parcel in) {
    merchantId = in.readString();
    productName = in.readString();
    orderId = in.readString();
    price = in.readInt();
    extra = in.readString();
    description = in.readString();
    userId = in.readString();
    notifyUrl = in.readString();
    callbackUrl = in.readString();
    sign = in.readString();
    subject = in.readString();
    body = in.readString();
    attach = in.readString();
    quantity = in.readInt();
    sandbox = in.readInt() != 0;
  }

  /**
   * Android finds this public static field by name when it rebuilds the object, for example from
   * an Intent extra; without it the extra cannot be read back.
   */
  public static final Parcelable.Creator<GooglePayInfo> CREATOR
      = new Parcelable.Creator<GooglePayInfo>() {
    @Override
    public GooglePayInfo createFromParcel(Parcel in) {
      return new GooglePayInfo(in);
    }

    @Override
    public GooglePayInfo[] newArray(int size) {
      return new GooglePayInfo[size];
    }
  };
}
