package cn.pridevik.astraremote

private const val QUESTION_REPLY_UNCERTAIN_MESSAGE = "回答可能已提交，请同步查看电脑结果"

/**
 * Five minutes, 5 × 60,000 = 300,000 ms.
 */
private const val CREATED_THREAD_CATALOG_GRACE_MILLIS = 5 * 60_000L
