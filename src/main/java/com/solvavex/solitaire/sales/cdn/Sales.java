/*
 * Keeps the list of SaleInfo parsed from a JSON array, sorted by real start when it is set. A
 * second Sales, such as one saved locally, can be merged in: getLocalProperties copies statuses by
 * id, removeCommonSales drops ids present in both lists, and addAllUnique appends ids not yet
 * present. Query methods find the active sale, the upcoming unzipped sale, the SKU set and the
 * total covered time in a window. getSaleListJson serializes back with the same Gson setup,
 * statuses included.
 */
package com.solvavex.solitaire.sales.cdn;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * list of sales, parsed from JSON with Gson
 */
public class Sales {

  /**
   * Sorted only by setSaleList; addAllUnique appends at the end without sorting again.
   */
  List<SaleInfo> mSaleList;

  /**
   * Each sale here takes the status of the same id in localInfo, or NEW when that id is absent;
   * sales that exist only in localInfo are ignored.
   */
  public void getLocalProperties(Sales localInfo) {

    for (SaleInfo s : getSaleList()) {
      int idx = localInfo.indexOf(s);
      if (idx < 0) {
        s.setStatus(SaleInfo.SaleStatus.NEW);
        continue;
      }
      s.setStatus(localInfo.getSale(idx).getStatus());
    }
  }

  public String getPackageName(long saleId) {
    return getSale(saleId).getFileName();
  }

  /**
   * Checks the server start, not localStart, with both bounds inclusive, and returns the first
   * match in list order.
   */
  public Long getActiveSaleId(long nowMs) {
    if (mSaleList != null)
      for (SaleInfo saleInfo : mSaleList) {
        if ((saleInfo.getStart() <= nowMs && saleInfo.getEnd() >= nowMs)) {
          return saleInfo.getId();
        }
      }
    return null;
  }

  /**
   * The first sale starting at or after nowMs that is also unzipped; because of the sort by real
   * start this is normally the earliest such sale.
   */
  public Long getUpcomingSaleId(long nowMs) {

    for (SaleInfo saleInfo : mSaleList) {
      if (saleInfo.getStart() >= nowMs)
        if (saleInfo.isUnzipped())
          return saleInfo.getId();
    }

    return null;
  }

  public Sales(String saleListJson) {
    setSaleList(saleListJson);
  }

  public String getSaleListJson() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(mSaleList);
  }

  public void setSaleList(String libJSONResult) {
    try {
      Type type = new TypeToken<ArrayList<SaleInfo>>() {
      }.getType();
      Gson gson = new GsonBuilder().create();
      // Gson returns null for null or empty input, and sorting null then throws, so the catch
      // leaves an empty list for any bad input rather than null.
      mSaleList = (List<SaleInfo>) gson.fromJson(libJSONResult, type);
      Collections.sort(mSaleList);
    } catch (Exception e) {
      e.printStackTrace();
      mSaleList = new ArrayList<SaleInfo>();
    }
  }

  public boolean hasSaleInfo() {

    if (mSaleList == null || mSaleList.size() == 0)
      return false;

    return true;
  }

  public List<Long> getIdList() {
    List<Long> all = new ArrayList<Long>();

    for (SaleInfo saleInfo : mSaleList) {
      all.add(saleInfo.getId());
    }

    return all;
  }

  public int getSize() {
    return mSaleList != null ? mSaleList.size() : 0;
  }

  public List<SaleInfo> getSaleList() {
    return mSaleList;
  }

  private int indexOf(SaleInfo saleInfo) {
    return saleInfo == null ? -1 : indexOf(saleInfo.getId());
  }

  private int indexOf(long id) {

    if (mSaleList == null) return -1;

    for (SaleInfo saleInfo : mSaleList) {
      // Comparing the boxed id with a primitive long unboxes it, so ids compare by value.
      if (saleInfo.getId() == id)
        return mSaleList.indexOf(saleInfo);
    }
    return -1;
  }

  private void addSale(SaleInfo saleInfo) {
    if (mSaleList == null)
      mSaleList = new ArrayList<SaleInfo>();

    mSaleList.add(saleInfo);
  }

  private SaleInfo getSale(int index) {
    if (mSaleList == null)
      return null;

    return mSaleList.get(index);
  }

  public SaleInfo getSale(long id) {
    if (mSaleList == null)
      return null;
    int position = indexOf(id);
    return position >= 0 ? mSaleList.get(position) : null;
  }

  public Set<String> getSkuList() {
    Set<String> skuList = new HashSet<String>();
    for (SaleInfo info : mSaleList) {
      if (info.getSku() != null && !info.getSku().isEmpty())
        skuList.add(info.getSku());
      if (!TextUtils.isEmpty(info.getSku_dolphin()))
        skuList.add(info.getSku_dolphin());
    }
    return skuList;
  }

  public long getTotalActiveDuration(long from, long to) {
    if (mSaleList == null) return 0;
    long result = 0;
    for (SaleInfo info : mSaleList) {
      long intervalDuration = info.getActiveDuration(from, to);
      // Each counted span moves the window start to that span's end. For window 0..1000 with sales
      // 100..400 and 200..600: the first adds 300 and from becomes 400; the second is clipped to
      // 400..600 and adds 200, for 500 in all.
      if (intervalDuration > 0)
        from = Math.max(from, info.getEnd());
      result += intervalDuration;
      // Once the window start has moved past its end, no later sale can add time, so the loop
      // stops.
      if (from > to)
        break;
    }
    return result;
  }

  /**
   * Removes from this list every sale whose id also occurs in selfSale; Objects.equals makes two
   * null ids count as equal.
   */
  public void removeCommonSales(Sales selfSale) {
    if (mSaleList == null) return;
    List<SaleInfo> common = new ArrayList<>();
    for (SaleInfo s : mSaleList) {
      for (SaleInfo s1 : selfSale.getSaleList()) {
        if (Objects.equals(s.getId(), s1.getId()))
          common.add(s);
      }
    }

    mSaleList.removeAll(common);
  }

  public void addAllUnique(Sales sales) {
    // Does nothing when either list is missing.
    if (mSaleList == null || sales == null || sales.getSaleList() == null) return;

    List<SaleInfo> unique = new ArrayList<>();

    for (SaleInfo s1 : sales.getSaleList()) {
      if (indexOf(s1.getId()) < 0)
        unique.add(s1);
    }

    mSaleList.addAll(unique);
  }

  @Override
  public String toString() {
    return getSaleListJson();
  }

  public boolean isValid() {
    if (mSaleList == null)
      return false;

    return !hasDuplicateIds();
  }

  /**
   * Checks every ordered pair, so the work grows with the square of the list size.
   */
  private boolean hasDuplicateIds() {
    if (mSaleList == null) return false;
    for (int i = 0; i < mSaleList.size(); i++) {
      for (int j = 0; j < mSaleList.size(); j++) {
        if (j != i && mSaleList.get(i).getId().equals(mSaleList.get(j).getId())) {
          return true;
        }
      }
    }

    return false;
  }

}
