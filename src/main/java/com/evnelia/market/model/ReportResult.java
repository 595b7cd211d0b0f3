/*
 * Plain record of a report response's result code and message.
 */
package com.evnelia.market.model;

public class ReportResult {
 /** 1 成功否则错误**/
 public int result;
 /** 成功或错误类型的message**/
 public String message;
}
