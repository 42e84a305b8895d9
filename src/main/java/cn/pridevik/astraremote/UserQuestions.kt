/*
 * Turns a pending approval that asks the user questions into validated questions, decides whether
 * each user draft counts as an answer, builds the JSON reply and checks a reply's shape. parse
 * returns null for any other method and for any malformed or out-of-range field, because
 * runCatching swallows every failure. answer is the single rule for what counts, and complete and
 * response both build on it, so response may only be called once complete is true. waitingLabel
 * summarises the approvals that are not already being answered.
 */
package cn.pridevik.astraremote

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object UserQuestions {
    const val METHOD = "item/tool/requestUserInput"

    fun isQuestion(method: String): Boolean = method == METHOD

    /**
     * Limits enforced here: 1 to 32 questions, at most 32 options per question, and length caps on
     * every string; any breach or mistyped field rejects the whole request.
     */
    fun parse(approval: Approval): UserQuestionRequest? {
        if (!isQuestion(approval.method)) return null
        return runCatching {
            val rawQuestions = approval.params.getJSONArray("questions")
            require(rawQuestions.length() in 1..32)
            val questions = buildList {
                for (index in 0 until rawQuestions.length()) {
                    val rawQuestion = rawQuestions.getJSONObject(index)
                    val id = rawQuestion.opt("id") as? String ?: error("Missing question ID")
                    val question = rawQuestion.opt("question") as? String ?: error("Missing question")
                    val header = rawQuestion.opt("header") as? String ?: ""
                    require(
                        id.isNotBlank() && id.length <= 4096 &&
                            question.isNotBlank() && question.length <= 10_000 &&
                            header.length <= 1_000
                    )
                    val rawOptions = rawQuestion.optJSONArray("options") ?: JSONArray()
                    require(rawOptions.length() <= 32)
                    val options = buildList {
                        for (optionIndex in 0 until rawOptions.length()) {
                            val rawOption = rawOptions.getJSONObject(optionIndex)
                            val label = rawOption.opt("label") as? String ?: error("Missing option")
                            val description = rawOption.opt("description") as? String ?: ""
                            require(
                                label.isNotBlank() && label.length <= 10_000 &&
                                    description.length <= 10_000
                            )
                            add(UserQuestionOption(label, description))
                        }
                    }
                    // Labels must be unique because answers are matched back to options by label;
                    // a duplicate rejects the request.
                    require(options.map(UserQuestionOption::label).distinct().size == options.size)
                    // allowOther defaults to true when "isOther" is absent and is forced true when
                    // there are no options, since free text is then the only possible answer.
                    add(
                        UserQuestion(
                            id = id,
                            header = header,
                            question = question,
                            options = options,
                            allowOther = rawQuestion.optBoolean("isOther", true) || options.isEmpty(),
                            secret = rawQuestion.optBoolean("isSecret")
                        )
                    )
                }
            }
            // Ids must be unique because they key both the drafts map and the "answers" object.
            require(questions.map(UserQuestion::id).distinct().size == questions.size)
            UserQuestionRequest(approval.id.toString(), questions)
        }.getOrNull()
    }

    /**
     * Example with options [A, B] and allowOther false: selected "A" gives "A"; selected "C" gives
     * null; other with text "x" gives null. With no options, the draft text is used as long as it
     * is non-blank and at most 10,000 chars.
     */
    fun answer(question: UserQuestion, draft: UserQuestionDraft?): String? {
        if (draft == null) return null
        val value = when {
            draft.other || question.options.isEmpty() -> draft.text
            else -> draft.selected?.takeIf { selected ->
                question.options.any { it.label == selected }
            }
        }?.takeIf { it.isNotBlank() && it.length <= 10_000 }
        // A choice from the list passes as is; free text is dropped when the question forbids
        // other answers.
        return if (question.options.isNotEmpty() && !draft.other) value else value.takeIf {
            question.allowOther
        }
    }

    fun complete(request: UserQuestionRequest, drafts: Map<String, UserQuestionDraft>): Boolean =
        request.questions.all { answer(it, drafts[it.id]) != null }

    fun response(
        request: UserQuestionRequest,
        drafts: Map<String, UserQuestionDraft>
    ): JSONObject {
        // This precondition is what makes the non-null assertion below hold for every question.
        require(complete(request, drafts)) { "请回答所有问题" }
        return JSONObject().put(
            "answers",
            JSONObject().apply {
                request.questions.forEach { question ->
                    put(
                        question.id,
                        JSONObject().put(
                            "answers",
                            JSONArray().put(answer(question, drafts[question.id])!!)
                        )
                    )
                }
            }
        )
    }

    /**
     * Requires exact keys at each level and exactly one string per question. Bad values fail
     * require; missing or mistyped objects fail with JSONException.
     */
    @Throws(JSONException::class)
    fun validateResponse(request: UserQuestionRequest, result: JSONObject) {
        require(result.keys().asSequence().toSet() == setOf("answers")) { "问题回答格式无效" }
        val answers = result.getJSONObject("answers")
        require(answers.keys().asSequence().toSet() == request.questions.map { it.id }.toSet()) {
            "请回答所有问题"
        }
        request.questions.forEach { question ->
            val questionResult = answers.getJSONObject(question.id)
            require(questionResult.keys().asSequence().toSet() == setOf("answers")) {
                "问题回答格式无效"
            }
            val selected = questionResult.getJSONArray("answers")
            require(selected.length() == 1) { "每个问题请选择一个回答" }
            val value = selected.opt(0) as? String ?: error("问题回答格式无效")
            require(value.isNotBlank() && value.length <= 10_000) { "问题回答无效" }
            // When other answers are allowed, any non-blank text is accepted, even if it matches
            // no label.
            if (!question.allowOther) {
                require(question.options.any { it.label == value }) { "问题回答无效" }
            }
        }
    }

    fun waitingLabel(
        requests: List<Approval>,
        responding: Set<String>
    ): String {
        // Approvals whose id string is already in responding are treated as handled.
        val pending = requests.filter { it.id.toString() !in responding }
        val questions = pending.filter { isQuestion(it.method) }
        // Each question approval counts its questions, at least 1 when the array is missing or
        // empty; for example, arrays of 3 and missing give 4.
        val questionCount = questions.sumOf {
            (it.params.optJSONArray("questions")?.length() ?: 1).coerceAtLeast(1)
        }
        val approvalCount = pending.size - questions.size
        // The empty check must come first, or zero counts would fall through to the other labels.
        return when {
            pending.isEmpty() -> "已发送，等待电脑确认"
            approvalCount == 0 -> "$questionCount 个问题等待回答"
            questionCount == 0 -> "$approvalCount 个操作等待批准"
            else -> "$questionCount 个问题 · $approvalCount 个操作待处理"
        }
    }
}
