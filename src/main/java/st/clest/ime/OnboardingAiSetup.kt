/*
 * Runs the onboarding flow that turns on AI: the user picks the official service or a custom
 * endpoint, and both paths end by installing or enabling the "ai" feature plugin and then calling
 * ready. The official path fetches availability, shows the consent terms and authorizes before it
 * installs. Only the sheet held in sheet counts as current, and show() dismisses the previous one.
 * Every background step goes through task(), which bumps generation and closes the prior
 * runningTask, so work tied to a replaced or dismissed sheet fails its valid() check. Both
 * destroy() and a user dismissal cancel pending work.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import st.clest.ime.UiStyle.onClick

/** 引导中开启 AI：选择服务、确认授权并安装 AI 插件。 */
internal class OnboardingAiSetup(
  private val activity: Activity,
  private val ready: () -> Unit,
  private val settings: AiSettings = AiSettings(activity),
  private val official: AiOfficialService = AiOfficialService(settings),
  private val changed: () -> Unit = {},
) {
  // Set only by destroy(). It is checked by valid() and by the dismissal callback, so changed() is
  // skipped after teardown.
  @Volatile private var destroyed = false
  // task() increments this and captures the new value, and destroy and dismissal also bump it. If
  // task A captured 3 and another task then moves it to 4, A's valid() returns false.
  @Volatile private var generation = 0
  // Handle from BackgroundWork.run for the latest task. It is closed before being replaced, on
  // destroy and on dismissal.
  private var runningTask: AutoCloseable? = null
  // valid() compares the task's dialog against this by identity, so work started from an older
  // sheet stops counting as active.
  private var sheet: OnboardingSheet? = null
  // The last availability response that passed the checks in checkOfficial. consent() reads its
  // rules and privacy URL from it.
  private var availability: org.json.JSONObject? = null

  // The generation bump invalidates any task still finishing, even if closing the handle does not
  // stop it at once.
  fun destroy() {
    destroyed = true
    generation++
    runningTask?.close()
    runningTask = null
    official.cancel()
    sheet?.dismiss()
    sheet = null
  }

  fun enable() {
    // Only a custom service opens the picker first. Any other value goes straight to the official
    // availability check.
    if (settings.service == "custom") services() else checkOfficial()
  }

  // Holds the picked service and the three inputs in Ref.ObjectRef holders, so the nested renderer
  // and the click lambdas share them across re-renders.
  fun services() {
    val dialog = show("AI 服务")
    val service = Ref.ObjectRef<String>().apply { element = settings.service }
    val endpointInput = Ref.ObjectRef<EditText?>().apply { element = null }
    val modelInput = Ref.ObjectRef<EditText?>().apply { element = null }
    val secretInput = Ref.ObjectRef<EditText?>().apply { element = null }

    // Rebuilds body and actions from scratch each time the segment changes.
    fun renderServices() {
      dialog.body.removeAllViews()
      dialog.actions.removeAllViews()
      AppUi.segmented(dialog.body, listOf("official" to "cle.st AI", "custom" to "自己的服务"), service.element) { next ->
        if (!dialog.allowDismiss) return@segmented
        // Computed only when custom fields exist, that is when endpointInput is non-null. It is
        // true if the endpoint or model differs from the saved value or any secret was typed.
        // Example: saved model "a" and typed "b" blocks the switch with a toast.
        val draftChanged =
            endpointInput.element?.text?.toString() != null &&
                (endpointInput.element!!.text.toString() != settings.endpoint ||
                    modelInput.element!!.text.toString() != settings.model ||
                    secretInput.element!!.text.isNotBlank())
        if (draftChanged) {
          Toast.makeText(activity, "请先保存或取消当前修改", Toast.LENGTH_SHORT).show()
          return@segmented
        }
        service.element = next
        renderServices()
      }
      // Cleared before rendering so the official view leaves draftChanged false on the next
      // switch.
      endpointInput.element = null
      modelInput.element = null
      secretInput.element = null
      if (service.element == "official") {
        AppUi.label(dialog.body, "无需填写密钥", 14f, true)
        AppUi.button(dialog.actions, "继续", true) { checkOfficial() }
        return
      }
      endpointInput.element =
          field(dialog, "服务地址", "https://api.example.com/v1", settings.endpoint, R.id.ai_endpoint)
      modelInput.element = field(dialog, "模型", "填写模型名称", settings.model, R.id.ai_model)
      // Starts empty so a saved key is never shown. The hint says a blank value keeps the stored
      // key.
      secretInput.element =
          field(
              dialog,
              "API Key",
              if (settings.hasKey()) "已保存；留空保留" else "输入密钥",
              "",
              R.id.ai_secret,
              secret = true,
          )
      AppUi.label(
          dialog.body,
          "密钥加密保存在本机，文字直接发往此服务。",
          12f,
          true,
      )
      val error = error(dialog.body)
      // Collected so the inputs can be disabled and re-enabled together around the save.
      val inputs = listOf(endpointInput.element!!, modelInput.element!!, secretInput.element!!)
      val save = Ref.ObjectRef<Button?>().apply { element = null }
      // The button goes into a holder because its own click lambda must change its state.
      save.element =
          AppUi.button(dialog.actions, "保存并开启", true) {
            val endpoint = endpointInput.element!!.text.toString().trim()
            val model = modelInput.element!!.text.toString().trim()
            val secret = secretInput.element!!.text.toString()
            // Checks run in order: endpoint present, validateEndpoint, model present, then a typed
            // secret or an existing key. Only the first failure's message is shown.
            runCatching {
              require(endpoint.isNotBlank()) { "请填写服务地址" }
              settings.validateEndpoint(endpoint)
              require(model.isNotBlank()) { "请填写模型名称" }
              require(secret.isNotBlank() || settings.hasKey()) { "请填写 API Key" }
            }.onFailure {
              error.text = it.message ?: "请检查连接信息"
              error.visibility = View.VISIBLE
              return@button
            }
            // Switching to custom happens before reading the revision, and that revision is handed
            // to saveCustom.
            if (settings.service != "custom") settings.service = "custom"
            val revision = settings.serviceRevision()
            // Locking dismissal also blocks segment switching, because the selector's callback
            // returns early while allowDismiss is false.
            dialog.allowDismiss = false
            inputs.forEach { it.isEnabled = false }
            save.element!!.isEnabled = false
            save.element!!.text = "正在开启…"
            error.visibility = View.GONE
            // active() is checked before and after saving, so a superseded task ends in failure
            // instead of going on to install.
            task(
                dialog,
                work = { active ->
                  check(active())
                  settings.saveCustom(endpoint, model, secret, revision)
                  check(active())
                },
                result = { saved ->
                  if (saved.isSuccess) {
                    // Clears the typed secret after it is stored. install then reuses the save
                    // button for progress and retry.
                    secretInput.element?.setText("")
                    install(dialog, save.element!!)
                  }
                  saved.onFailure {
                    // On failure the sheet is unlocked and the form becomes editable again,
                    // keeping the typed values.
                    dialog.allowDismiss = true
                    inputs.forEach { input -> input.isEnabled = true }
                    save.element!!.isEnabled = true
                    save.element!!.text = "保存并开启"
                    error.text = it.message ?: "未能保存，请重试"
                    error.visibility = View.VISIBLE
                  }
                },
            )
          }
    }

    renderServices()
    dialog.show()
  }

  private fun field(
      dialog: OnboardingSheet,
      label: String,
      hint: String,
      value: String,
      id: Int,
      secret: Boolean = false,
  ): EditText {
    AppUi.label(dialog.body, label, 13f)
    return EditText(activity).apply {
      this.id = id
      this.hint = hint
      setSingleLine(true)
      // Turning off view state saving keeps a restored view from refilling these fields, including
      // the secret.
      isSaveEnabled = false
      // The password variation masks the secret, and every other field, the model included, uses
      // the URI variation.
      inputType =
          InputType.TYPE_CLASS_TEXT or
              (if (secret) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_URI)
      setText(value)
      AppUi.field(this)
      textSize = 14f
      background = AppUi.surface(activity, AppUi.colors(activity).surface, 10, true)
      dialog.body.addView(
          this,
          LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT,
          ),
      )
    }
  }

  // Opens a sheet with a spinner and fetches availability. Retry stays hidden until a failure and
  // restarts this method, which replaces the sheet.
  private fun checkOfficial() {
    val dialog = show("开启 cle.st AI")
    val status = AppUi.label(dialog.body, "正在连接…", 14f, true)
    val progress =
        ProgressBar(activity).apply {
          indeterminateTintList = ColorStateList.valueOf(AppUi.colors(activity).accent)
        }
    dialog.body.addView(
        progress,
        LinearLayout.LayoutParams(AppUi.dp(activity, 28), AppUi.dp(activity, 28)).apply {
          topMargin = AppUi.dp(activity, 12)
        },
    )
    val retry = AppUi.button(dialog.actions, "重试", true) { checkOfficial() }.apply {
      visibility = View.GONE
    }
    dialog.show()
    task(
        dialog,
        work = { official.availability() },
        result = { fetched ->
          fetched.onSuccess {
            val rules = it.optJSONObject("rules")
            val version = rules?.optString("consent_version").orEmpty()
            // Requires available to be true and consent_version to be 1 to 80 letters, digits,
            // dots, underscores or hyphens. "v1.2" passes, while "" or "v 1" shows the unavailable
            // message.
            if (!it.optBoolean("available") || !Regex("[a-zA-Z0-9._-]{1,80}").matches(version)) {
              status.text = "cle.st AI 暂不可用，请稍后重试。"
              progress.visibility = View.GONE
              retry.visibility = View.VISIBLE
              return@onSuccess
            }
            availability = it
            // The version is recorded before consent(), which reads it back through
            // officialPolicyVersion().
            settings.observeOfficialPolicy(version)
            consent()
          }
          fetched.onFailure {
            status.text = "连接失败，请检查网络后重试。"
            progress.visibility = View.GONE
            retry.visibility = View.VISIBLE
          }
        },
    )
  }

  private fun consent() {
    val dialog = show("开启 cle.st AI")
    val info = availability ?: return
    // Version, revision and plugin generation are snapshotted when the terms are shown, so the
    // accept handler can detect changes made since.
    val version = settings.officialPolicyVersion()
    val revision = settings.serviceRevision()
    val pluginGeneration = settings.pluginGeneration()
    AppUi.label(dialog.body, "使用 AI 指令时，所选文字与指令会发送至 cle.st AI 及隐私说明中的模型服务商处理。", 14f, true)
    AppUi.label(dialog.body, "设备凭证用于验证请求和管理额度，不代表完全匿名。", 14f, true)
    info.optJSONObject("rules")?.let {
      AppUi.space(dialog.body, 8)
      // optInt yields 0 for a missing limit. The block is skipped entirely without a rules object.
      AppUi.label(dialog.body, "每日 ${it.optInt("daily")} 次 · 每月 ${it.optInt("monthly")} 次", 15f)
      AppUi.label(dialog.body, "单次最多 ${it.optInt("max_characters")} 字；成功生成计次，按上海时间刷新。", 12f, true)
    }
    OnboardingUi.textAction(dialog.body, "cle.st AI 隐私说明 ↗") {
          val target = info.optString("service_privacy_url").takeIf { it.startsWith("https://") }
          runCatching {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(target ?: "https://ime.example/api/ai/privacy")),
            )
          }
        }
        .apply {
          gravity = Gravity.START or Gravity.CENTER_VERTICAL
          setPadding(0, 0, 0, 0)
        }
    val error = error(dialog.body)
    val accept = Ref.ObjectRef<Button?>().apply { element = null }
    accept.element =
        AppUi.button(dialog.actions, "同意并开启", true) {
          // If settings changed after the terms were shown, it restarts from the availability
          // check instead of authorizing on stale state.
          if (settings.serviceRevision() != revision || settings.pluginGeneration() != pluginGeneration) {
            checkOfficial()
            return@button
          }
          if (settings.service != "official") settings.service = "official"
          // Read after the switch to official, so the authorize predicate compares against the
          // post-switch revision.
          val authorizedRevision = settings.serviceRevision()
          accept.element!!.isEnabled = false
          accept.element!!.text = "正在开启…"
          error.visibility = View.GONE
          task(
              dialog,
              minimumDuration = 0L,
              work = { active ->
                official.authorize(true, version) {
                  active() && settings.serviceRevision() == authorizedRevision && settings.pluginGeneration() == pluginGeneration
                }
              },
              result = { consented ->
                if (consented.isSuccess) {
                  // Acceptance is stored only after authorize succeeds.
                  settings.acceptOfficial(version)
                  install(dialog, accept.element!!)
                }
                consented.onFailure {
                  dialog.allowDismiss = true
                  accept.element!!.isEnabled = true
                  accept.element!!.text = "重试开启"
                  val clestError = it as? AiOfficialError
                  error.text = clestError?.message ?: "连接失败，请重试"
                  error.visibility = View.VISIBLE
                  // On consent_required the button is rebound to refetch availability, so the user
                  // sees the current terms.
                  if (clestError?.code == "consent_required") {
                    accept.element!!.text = "重新查看须知"
                    accept.element!!.onClick { checkOfficial() }
                  }
                }
              },
          )
        }
    dialog.show()
  }

  // Adds a fresh error view on each call. The retry path hides the previous one before calling
  // again.
  private fun install(dialog: OnboardingSheet, accept: Button) {
    dialog.allowDismiss = false
    accept.text = "正在安装…"
    accept.isEnabled = false
    val error = error(dialog.body)
    val revision = settings.serviceRevision()
    task(
        dialog,
        minimumDuration = 450L,
        work = { active ->
          check(active() && settings.serviceRevision() == revision && settings.serviceReady()) {
            "服务设置已变化，请重新开启"
          }
          if (FeaturePlugins.installed(activity, "ai")) {
            FeaturePlugins.enable(activity, "ai", true)
          } else {
            FeaturePlugins.installActivated(activity, "ai", true)
          }
          FeaturePlugins.flush(activity)
          check(settings.serviceRevision() == revision && FeaturePlugins.ready(activity, "ai")) {
            "AI 尚未就绪，请重试"
          }
        },
        result = { installed ->
          dialog.allowDismiss = true
          installed.onSuccess {
            // Clearing sheet first makes the dismissal callback skip cancelling work and calling
            // changed().
            sheet = null
            dialog.dismiss()
            ready()
          }
          installed.onFailure {
            error.text = it.message ?: "未能开启，请重试"
            error.visibility = View.VISIBLE
            accept.text = "重试开启"
            accept.isEnabled = true
            // Rebinds the button so the next tap retries only the install step, not consent or
            // save.
            accept.onClick {
              error.visibility = View.GONE
              install(dialog, accept)
            }
          }
        },
    )
  }

  private fun show(title: String): OnboardingSheet {
    sheet?.dismiss()
    // lateinit lets the dismissal lambda refer to the sheet it belongs to. The callback acts only
    // while that sheet is still current.
    lateinit var created: OnboardingSheet
    created = OnboardingSheet(activity, title) {
      if (sheet === created) {
        generation++
        runningTask?.close()
        runningTask = null
        official.cancel()
        sheet = null
        if (!destroyed) changed()
      }
    }
    sheet = created
    return created
  }

  private fun error(body: LinearLayout): TextView =
      AppUi.text(activity, "", 13f, true)
          .apply {
            setTextColor(AppUi.colors(activity).danger)
            // The polite live region lets screen readers announce the message when it becomes
            // visible.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            visibility = View.GONE
          }
          .also {
            body.addView(
                it,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                    .apply { topMargin = AppUi.dp(activity, 12) },
            )
          }

  // Bumps and captures generation, then replaces the running handle. The local generation shadows
  // the field, so this.generation reads the live counter.
  private fun <T> task(
      dialog: OnboardingSheet,
      work: (() -> Boolean) -> T,
      minimumDuration: Long = 0L,
      result: (Result<T>) -> Unit,
  ) {
    generation++
    val generation = generation
    // Valid only while not destroyed, the activity is neither finishing nor destroyed, dialog is
    // still the current sheet, and no newer task, destroy or dismissal has bumped the counter.
    fun valid(): Boolean =
        !destroyed && !activity.isFinishing && !activity.isDestroyed && sheet === dialog && this.generation == generation
    runningTask?.close()
    runningTask =
        BackgroundWork.run(
            resource = BackgroundWork.Resource.AI_SERVICE,
            valid = ::valid,
            minimumDurationMs = minimumDuration,
            action = { work(::valid) },
            done = result,
        )
  }
}
