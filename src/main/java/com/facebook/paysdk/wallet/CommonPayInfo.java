/*
 * Holds the fields of one purchase request in a single Parcelable form and converts it to and from
 * JSON and two GooglePayInfo classes from different packages. Each factory records its source in
 * type: fromJson sets 0, the com.gami overload sets 1 and the com.jodo overload sets 2.
 * toGooglePayInfo reads type back to choose which GooglePayInfo class to build, so an object keeps
 * its origin through a round trip. writeToParcel and the Parcel constructor must read and write
 * the same fields in the same order.
 */
package com.facebook.paysdk.wallet;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jodo.paysdk.wallet.GooglePayInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters exist only for the fields the record store reads; the rest are reachable only through
 * the setters, the parcel and toGooglePayInfo.
 */
public class CommonPayInfo implements Parcelable {

  private String token;
  private String itemId;
  private String cpOrderId;
  private int price;
  private String skuId;
  private String googlePayOrderId;
  private String walletPn;
  private String userToken;
  private String productName;
  private String roleName;
  private String serverId;
  private String serverName;
  private String userId;
  private int roleLevel;
  private String extra;
  private boolean priceFixed;
  // Source of this info; selects which GooglePayInfo class toGooglePayInfo() builds.
  int type = 0;

  public String getToken() {
    return token;
  }

  public String getSkuId() {
    return skuId;
  }

  public String getCpOrderId() {
    return cpOrderId;
  }

  public String getWalletPn() {
    return walletPn;
  }

  /**
   * The factories in this class call this with null for ctx and fill the optional fields
   * afterwards through the setters.
   */
  public CommonPayInfo(final Context ctx, String token, String itemId,
      String cpOrderId, int price, String skuId, String walletPn) {
    this.token = token;
    this.itemId = itemId;
    this.cpOrderId = cpOrderId;
    this.price = price;
    this.skuId = skuId;
    this.walletPn = walletPn;
  }

  public CommonPayInfo setExtra(String ext) {
    extra = ext;
    return this;
  }

  /**
   * Unlike most setters here, this one and setUserToken return void, so they cannot be chained.
   */
  public void setGooglePayOrderId(String googlePayOrderId) {
    this.googlePayOrderId = googlePayOrderId;
  }

  public void setUserToken(String token) {
    this.userToken = token;
  }

  public CommonPayInfo setProductName(String productName) {
    this.productName = productName;
    return this;
  }

  public CommonPayInfo setRoleName(String roleName) {
    this.roleName = roleName;
    return this;
  }

  public CommonPayInfo setServerId(String serverId) {
    this.serverId = serverId;
    return this;
  }

  public CommonPayInfo setServerName(String serverName) {
    this.serverName = serverName;
    return this;
  }

  public CommonPayInfo setUserId(String uid) {
    this.userId = uid;
    return this;
  }

  public CommonPayInfo setRoleLevel(int roleLevel) {
    this.roleLevel = roleLevel;
    return this;
  }

  public CommonPayInfo setPriceFixed(boolean priceFixed) {
    this.priceFixed = priceFixed;
    return this;
  }

  /**
   * If the text cannot be parsed, or the constructor cannot be built because one of its six keys
   * is missing or has the wrong type, the JSONException is caught and null is returned. If a later
   * key such as "ext" is missing, the object already exists and is returned with only the fields
   * set before that key.
   */
  public static CommonPayInfo fromJson(String json) {
    CommonPayInfo payInfo = null;
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject(json);
      payInfo = new CommonPayInfo(null, jsonObject.getString("token"),
          jsonObject.getString("itemId"), jsonObject.getString("cpOrderId"),
          jsonObject.getInt("price"), jsonObject.getString("skuId"),
          jsonObject.getString("WalletPN"));
      payInfo.setExtra(jsonObject.getString("ext"));
      payInfo.setGooglePayOrderId(jsonObject.getString("googlePayOrderId"));
      // userToken comes from the same "token" key as token, so after parsing the two fields hold
      // the same value.
      payInfo.setUserToken(jsonObject.getString("token"));
      payInfo.setProductName(jsonObject.getString("productName"));
      payInfo.setRoleName(jsonObject.getString("roleName"));
      payInfo.setServerId(jsonObject.getString("serverId"));
      payInfo.setServerName(jsonObject.getString("serverName"));
      payInfo.setUserId(jsonObject.getString("uId"));
      payInfo.setRoleLevel(jsonObject.getInt("roleLevel"));
      payInfo.setPriceFixed(jsonObject.getBoolean("isPriceFixed"));
      payInfo.type = 0;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return payInfo;
  }

  /**
   * Copies com.jodo GooglePayInfo fields into this class by fixed pairs, for example getNotifyUrl
   * into googlePayOrderId and getQuantity into roleLevel. toGooglePayInfo case 2 writes them back
   * through the same pairs.
   */
  public static CommonPayInfo fromGooglePayInfo(GooglePayInfo info) {
    CommonPayInfo payInfo = new CommonPayInfo(null, info.getMerchantId(),
        info.getProductName(), info.getOrderId(), info.getPrice(),
        info.getDescription(), info.getWalletPn());
    payInfo.setExtra(info.getUserId());
    payInfo.setGooglePayOrderId(info.getNotifyUrl());
    payInfo.setUserToken(info.getMerchantId());
    payInfo.setProductName(info.getCallbackUrl());
    payInfo.setRoleName(info.getSign());
    payInfo.setServerId(info.getSubject());
    payInfo.setServerName(info.getBody());
    payInfo.setUserId(info.getExtra());
    payInfo.setRoleLevel(info.getQuantity());
    payInfo.setPriceFixed(info.isSandbox());
    payInfo.type = 2;
    return payInfo;
  }

  /**
   * Same pairing as the com.jodo overload, except that this overload passes getExtra and
   * getDescription as the last two constructor arguments and sends getAttach to userId. It marks
   * the result as type 1.
   */
  public static CommonPayInfo fromGooglePayInfo(
      com.gami.paysdk.wallet.GooglePayInfo info) {
    CommonPayInfo payInfo = new CommonPayInfo(null, info.getMerchantId(),
        info.getProductName(), info.getOrderId(), info.getPrice(),
        info.getExtra(), info.getDescription());
    payInfo.setExtra(info.getUserId());
    payInfo.setGooglePayOrderId(info.getNotifyUrl());
    payInfo.setUserToken(info.getMerchantId());
    payInfo.setProductName(info.getCallbackUrl());
    payInfo.setRoleName(info.getSign());
    payInfo.setServerId(info.getSubject());
    payInfo.setServerName(info.getBody());
    payInfo.setUserId(info.getAttach());
    payInfo.setRoleLevel(info.getQuantity());
    payInfo.setPriceFixed(info.isSandbox());
    payInfo.type = 1;
    return payInfo;
  }

  /**
   * Returns null when type is 0 or any value other than 1 or 2. Objects from fromJson, and objects
   * read from a Parcel (type is not written to it), therefore yield null here.
   */
  public Parcelable toGooglePayInfo() {
    Parcelable simpleGooglePayInfo = null;
    switch (type) {
      case 0:
      default:
        break;
      // Builds the com.gami class and reverses the field pairs used by the matching
      // fromGooglePayInfo overload, for example userId into setAttach.
      case 1:
        com.gami.paysdk.wallet.GooglePayInfo newGooglePayInfo = new com.gami.paysdk.wallet.GooglePayInfo(
            null, token, itemId, cpOrderId, price, skuId, walletPn);
        newGooglePayInfo.setUserId(extra);
        newGooglePayInfo.setNotifyUrl(googlePayOrderId);
        newGooglePayInfo.setToken(token);
        newGooglePayInfo.setCallbackUrl(productName);
        newGooglePayInfo.setSign(roleName);
        newGooglePayInfo.setSubject(serverId);
        newGooglePayInfo.setBody(serverName);
        newGooglePayInfo.setAttach(userId);
        newGooglePayInfo.setQuantity(roleLevel);
        newGooglePayInfo.setSandbox(priceFixed);

        simpleGooglePayInfo = newGooglePayInfo;
        break;
      // Builds the com.jodo class and reverses the pairs used by its fromGooglePayInfo overload;
      // userId goes to setExtra here instead of setAttach.
      case 2:
        GooglePayInfo payInfo = new GooglePayInfo(
            null, token, itemId, cpOrderId, price, skuId, walletPn);
        payInfo.setUserId(extra);
        payInfo.setNotifyUrl(googlePayOrderId);
        payInfo.setToken(token);
        payInfo.setCallbackUrl(productName);
        payInfo.setSign(roleName);
        payInfo.setSubject(serverId);
        payInfo.setBody(serverName);
        payInfo.setExtra(userId);
        payInfo.setQuantity(roleLevel);
        payInfo.setSandbox(priceFixed);
        simpleGooglePayInfo = payInfo;
        break;
    }
    return simpleGooglePayInfo;
  }
  
  public int getType() {
	  return type;
  }

  /**
   * No file descriptors are written, so no content flags are reported.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here, twelve strings, two ints, a boolean array and walletPn last, is the
    // order the Parcel constructor reads. Reordering either method alone shifts every value after
    // the change into the wrong field.
    dest.writeString(cpOrderId);
    dest.writeString(extra);
    dest.writeString(googlePayOrderId);
    dest.writeString(userToken);
    dest.writeString(itemId);
    dest.writeString(productName);
    dest.writeString(roleName);
    dest.writeString(serverId);
    dest.writeString(serverName);
    dest.writeString(skuId);
    dest.writeString(token);
    dest.writeString(userId);
    dest.writeInt(price);
    dest.writeInt(roleLevel);
    // The boolean goes in as a one-element array, so the reader must supply an array of exactly
    // that length.
    dest.writeBooleanArray(new boolean[]{priceFixed});
    dest.writeString(walletPn);
  }

  /**
   * type is not restored, so it keeps its default of 0.
   */
  protected CommonPayInfo(Parcel in) {
    cpOrderId = in.readString();
    extra = in.readString();
    googlePayOrderId = in.readString();
    userToken = in.readString();
    itemId = in.readString();
    productName = in.readString();
    roleName = in.readString();
    serverId = in.readString();
    serverName = in.readString();
    skuId = in.readString();
    token = in.readString();
    userId = in.readString();
    price = in.readInt();
    roleLevel = in.readInt();
    // Sized 1 to match the single-element array written by writeToParcel.
    boolean[] priceFixedArray = new boolean[1];
    in.readBooleanArray(priceFixedArray);
    priceFixed = priceFixedArray[0];
    walletPn = in.readString();
  }

  public static final Parcelable.Creator<CommonPayInfo> CREATOR
      = new Parcelable.Creator<CommonPayInfo>() {
    @Override
    public CommonPayInfo createFromParcel(Parcel in) {
      return new CommonPayInfo(in);
    }

    @Override
    public CommonPayInfo[] newArray(int size) {
      return new CommonPayInfo[size];
    }
  };
}
