/*
 * Holds one sale entry as Gson fills it from JSON, by field name, so keys such as sku_old and
 * sku_dolphin match the fields exactly. Server timing (start, end) sits beside local state
 * (localStart, localStatus) that tracks download and unzip progress. Both sort order and the
 * duration arithmetic go through getRealStart, which prefers localStart over start.
 * getActiveDuration(from, to) clips the sale's span to a window and returns 0 for any span that is
 * missing, zero or reversed.
 */
package com.solvavex.solitaire.sales.cdn;

import java.io.Serializable;

public class SaleInfo implements Comparable<SaleInfo>, Serializable {

  private Long id;
  private String sku;
  private String file;
  private String md5;
  /**
   * start date in milliseconds since Epoch
   */
  private Long start;
  /**
   * end date in milliseconds since Epoch
   */
  private Long end;

  /**
   * local start time, used instead of start when set
   */
  private Long localStart;
  private String localWebUrl;
  private String sku_old;
  private String sku_dolphin;
  /**
   * Not transient, so Gson writes it out together with the server fields, and a saved list keeps
   * its statuses.
   */
  private SaleStatus localStatus;

  @Override
  public int compareTo(SaleInfo o) {
    return Long.compare(getRealStart(), o.getRealStart());
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setSku(final String sku) {
    this.sku = sku;
  }

  public String getOldSku() {
    return sku_old;
  }

  public void setSkuOld(final String sku_old) {
    this.sku_old = sku_old;
  }

  public String getSku_dolphin() {
    return sku_dolphin;
  }

  public void setSku_dolphin(String sku_dolphin) {
    this.sku_dolphin = sku_dolphin;
  }

  public String getFileName() {
    return file;
  }

  public void setStart(final Long start) {
    this.start = start;
  }

  public void setEnd(final Long end) {
    this.end = end;
  }

  public Long getStart() {
    return start;
  }

  public Long getEnd() {
    return end;
  }

  public Long getLocalStart() {
    return localStart;
  }

  public void setLocalStart(Long localStart) {
    this.localStart = localStart;
  }

  public String getMD5() {
    return md5;
  }

  public SaleStatus getStatus() {
    return localStatus;
  }

  public void setStatus(SaleStatus status) {
    this.localStatus = status;
  }

  public boolean isDownloaded() {
    return localStatus == SaleStatus.LOAD_OK;
  }

  public boolean isUnzipped() {
    return localStatus == SaleStatus.UNZIP_OK;
  }

  public String getSku() {
    return sku;
  }

  private long getActiveDuration() {
    return getDuration(getRealStart(), end);
  }

  /**
   * Returns 0 when the sale's own span is empty; otherwise it clips to the window. A sale from 100
   * to 400 in a window from 200 to 1000 yields 200 to 400, which is 200.
   */
  public long getActiveDuration(long from, long to) {
    if (getActiveDuration() == 0)
      return 0;

    if (to <= from) return 0;

    Long startMs = getRealStart();

    // The later of the sale start and the window start, and below it the earlier of the two ends.
    startMs = (startMs > from) ? startMs : from;
    Long endMs = (end < to) ? end : to;

    return getDuration(startMs, endMs);
  }

  public Long getRealStart() {
    if (localStart != null)
      return localStart;
    return start;
  }

  /**
   * A null or zero bound counts as unset and gives 0; a negative difference also gives 0, so
   * results are never negative.
   */
  private Long getDuration(Long start, Long finish) {
    if (start == null || finish == null || start == 0 || finish == 0)
      return 0L;
    return (finish - start) > 0 ? finish - start : 0L;
  }

  @Override
  public String toString() {
    return "{ " + id + " , " + sku + " , " + start + " , " + end + " , " + getStatus() + " }";
  }

  /**
   * isDownloaded and isUnzipped each match one exact value, so a sale that has reached UNZIP_OK no
   * longer reports as downloaded.
   */
  public enum SaleStatus {NEW, LOADING, LOAD_ERROR, LOAD_OK, UNZIPPING, UNZIP_ERROR, UNZIP_OK}

}
