/*
 * Signals an interrupted transfer after which the request may already have executed.
 */
package cn.pridevik.astraremote

import java.io.IOException

internal class DeliveryUncertainException : IOException("请求传输中断。请求可能已执行，请重新打开会话确认状态后再操作。")
