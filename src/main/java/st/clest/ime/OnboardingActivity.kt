/*
 * Drives a step-by-step onboarding screen that render() rebuilds from two inputs: whether
 * InputSetup reports the keyboard as selected, and the position stored by OnboardingProgress.
 * Until the keyboard is selected, it shows enable or select instructions. After that it shows one
 * IntroPractice per entry of OnboardingProgress.basics, and past the last basic it lists
 * FeaturePlugins with a showcase and a button that marks onboarding finished. Lifecycle callbacks
 * pause or activate the practice and showcase with the activity. The ready and renderedPosition
 * fields remember what was last drawn, so onResume and the settings observer rebuild only when
 * something changed.
 */
package st.clest.ime

import android.app.Activity
import android.content.Intent
import android.database.ContentObserver
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

class OnboardingActivity : Activity() {
    private var resumed = false
    private var practice: IntroPractice? = null
    /**
     * Id of a basic lesson finished on this screen; it survives recreation through the saved
     * bundle, makes the rebuilt IntroPractice start completed, and is cleared whenever the
     * position moves.
     */
    private var completedId: String? = null
    private var ready = false
    private var renderedPosition = -1
    private var showcase: PluginShowcaseView? = null
    /**
     * Runs on the main looper and re-renders only while resumed and only when the selected state
     * differs from the last render, so unrelated settings changes leave a running practice alone.
     */
    private val inputObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            if (resumed && ready != InputSetup.selected(this@OnboardingActivity)) render()
        }
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        completedId = saved?.getString("completed")
        // A restart request resets progress only on first creation and only after onboarding has
        // finished, so a rotation or an unfinished run keeps its position.
        if (intent.getBooleanExtra("restart", false) && saved == null && OnboardingProgress.finished(this)) {
            OnboardingProgress.reset(this)
        }
        OnboardingProgress.begin(this)
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(0) { back() }
    }

    override fun onSaveInstanceState(out: Bundle) {
        completedId?.let { out.putString("completed", it) }
        super.onSaveInstanceState(out)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Rebuilds when the selection or stored position changed while away, or when no practice
        // exists; the plugin page never has a practice, so every resume there rebuilds it.
        if (ready != InputSetup.selected(this) || renderedPosition != OnboardingProgress.position(this) || practice == null) render()
        else practice?.resume()
        showcase?.setPresentationActive(true)
    }

    override fun onPause() {
        resumed = false
        practice?.pause()
        showcase?.setPresentationActive(false)
        super.onPause()
    }

    override fun onDestroy() { practice?.destroy(); super.onDestroy() }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) practice?.showKeyboard()
    }

    override fun onStart() {
        super.onStart()
        contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, inputObserver)
        contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_INPUT_METHODS), false, inputObserver)
    }

    override fun onStop() { contentResolver.unregisterContentObserver(inputObserver); super.onStop() }

    private fun pause() { OnboardingProgress.pause(this); finish() }
    private fun back() {
        // Before the keyboard is ready, or at the first step, back leaves through pause();
        // otherwise it steps back one position, for example from 2 to 1, and move also clears the
        // finished flag.
        if (!ready || OnboardingProgress.position(this) == 0) { pause(); return }
        completedId = null
        OnboardingProgress.move(this, OnboardingProgress.position(this) - 1)
        render()
    }
    @Deprecated("Android callback")
    override fun onBackPressed() { back() }

    private fun advance() {
        // Advances only after the practice reports completion; OnboardingProgress.next
        // additionally checks that LearningProgress marks the lesson completed and throws
        // otherwise.
        if (practice?.completed != true) return
        OnboardingProgress.next(this)
        completedId = null
        currentFocus?.let { getSystemService(InputMethodManager::class.java)!!.hideSoftInputFromWindow(it.windowToken, 0) }
        render()
    }

    private fun render() {
        // Tears down the previous practice and showcase first, so only one of each is alive and
        // receiving lifecycle calls.
        practice?.destroy(); practice = null
        showcase?.setPresentationActive(false); showcase = null
        ready = InputSetup.selected(this)
        renderedPosition = OnboardingProgress.position(this)
        val practiceMode = ready && renderedPosition < OnboardingProgress.basics.size
        window.setSoftInputMode((if (practiceMode) 0 else 3) or 0x10)
        val actions = AppUi.footer(this)
        val root = AppUi.screen(this, if (!ready || renderedPosition >= OnboardingProgress.basics.size) "开始使用" else "入门练习", ::back, actions, "稍后" to ::pause)
        if (!ready) {
            val enabled = InputSetup.enabled(this)
            AppUi.label(root, if (enabled) "选择 cle.st" else "启用 cle.st", 28f)
            root.addView(SetupDemoView(this, enabled), LinearLayout.LayoutParams(-1, AppUi.dp(this, 240)))
            AppUi.label(root, if (enabled) "在输入法列表中选择 cle.st。" else "在系统列表中开启 cle.st，然后返回这里。", 14f, true)
            // When the keyboard is already enabled, this opens the system picker; otherwise it
            // opens input method settings. The resulting change is picked up by the observer or by
            // the comparison in onResume.
            AppUi.button(actions, if (!enabled) "启用输入法" else "选择 cle.st", true) {
                if (enabled) getSystemService(InputMethodManager::class.java)!!.showInputMethodPicker()
                else startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }
            return
        }
        if (renderedPosition < OnboardingProgress.basics.size) {
            val id = OnboardingProgress.basics[renderedPosition]
            val lesson = Lessons.find(this, id)!!
            val last = renderedPosition == OnboardingProgress.basics.lastIndex
            val busy = "完成后${if (last) "挑选插件" else "试下一招"}"
            val practiceButton = AppUi.button(actions, "开始操作", true) {
                if (practice?.completed == true) advance() else practice?.startPractice()
            }
            // Starts completed if this screen already finished the lesson or stored progress says
            // so. The first callback disables the button while running, and the second records
            // completion and turns the button into the advance action.
            practice = IntroPractice(this, root, lesson, renderedPosition, completedId == id ||
                OnboardingProgress.choice(this, id) == "completed", { running ->
                practiceButton.text = if (running) busy else "开始操作"
                practiceButton.isEnabled = !running
            }, {
                OnboardingProgress.completedAction(this, id)
                completedId = id
                practiceButton.isEnabled = true
                practiceButton.text = if (last) "挑选插件" else "下一招"
            }).also { if (resumed) it.resume() }
            return
        }
        AppUi.label(root, "按需安装插件", 27f)
        currentFocus?.clearFocus()
        // Posted so the hide runs once root has a window token, and skipped if the activity paused
        // or a practice appeared in the meantime.
        root.post {
            if (resumed && practice == null) {
                getSystemService(InputMethodManager::class.java)!!.hideSoftInputFromWindow(root.windowToken, 0)
            }
        }
        AppUi.label(root, "需要哪个再安装，也可以直接开始输入。", 14f, true)
        showcase = PluginShowcaseView.add(root).also { it.setPresentationActive(resumed) }
        FeaturePlugins.catalog.forEach { plugin ->
            AppUi.row(root, plugin.name, if (FeaturePlugins.installed(this, plugin.id)) {
                FeaturePlugins.status(this, plugin.id)
            } else plugin.purpose, plugin.id) {
                startActivity(Intent(this, PluginActivity::class.java).putExtra("plugin", plugin.id))
            }
        }
        AppUi.button(actions, "开始输入", true) {
            // Marks onboarding finished before handing off to the free TutorialActivity lesson and
            // closing this screen.
            OnboardingProgress.finish(this)
            startActivity(Intent(this, TutorialActivity::class.java).putExtra("lesson", "free"))
            finish()
        }
    }
}
