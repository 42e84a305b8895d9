/*
 * IOException whose message is RelayRequestBudget.message applied to its code.
 */
package cn.pridevik.astraremote

import java.io.IOException

class RelayBudgetException(val code: String) : IOException(RelayRequestBudget.message(code))
