package org.ixledor.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.drawable.GradientDrawable
import android.icu.text.DateFormat
import android.icu.util.ULocale
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import java.util.Calendar
import java.util.Date
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.core.ScheduledText
import org.ixledor.core.TextPlan

/**
 * Screen for Plus scheduled texts and the autoresponder; the whole content is rebuilt from the
 * store whenever it reports a change.
 */
class PlusTextsActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var app: TetherApp
    private lateinit var content: LinearLayout
    private var autoDraft: String? = null
    /**
     * Posting to the main looper makes render run on the UI thread whatever thread fires the
     * listener. Kept in one field so removeListener gets the same instance that addListener got.
     */
    private val listener: () -> Unit = { main.post { render() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        val ctx = this
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 8), dp(ctx, 16), dp(ctx, 24))
        }
        root.addView(text(ctx, getString(R.string.plus_texts_title), Type.TITLE2).apply {
            isAccessibilityHeading = true
            setPadding(dp(ctx, 4), dp(ctx, 12), dp(ctx, 4), dp(ctx, 12))
        })
        content = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        setContentView(ScrollView(ctx).apply {
            addView(root)
            setBackgroundColor(getColor(R.color.bg))
            fitsSystemWindows = true
        })
    }

    override fun onResume() {
        super.onResume()
        // Registered before runDue, so state changes runDue makes also reach this screen.
        app.plus.addListener(listener)
        app.plus.runDue()
        // Direct render so the first frame does not wait for a notification.
        render()
    }

    override fun onPause() {
        // Unregistered while paused, so a hidden screen is never rebuilt.
        app.plus.removeListener(listener)
        super.onPause()
    }

    private fun render() {
        // Every view is recreated here; only autoDraft carries typed text across renders.
        content.removeAllViews()
        if (!app.licence.plus()) {
            // Without a Plus licence, only explain that the feature has ended.
            val ctx = this
            content.addView(card(ctx).apply {
                addView(text(ctx, getString(R.string.plus_texts_ended), Type.CALLOUT, R.color.text_muted)
                    .apply { setPadding(0, dp(ctx, 12), 0, dp(ctx, 12)) })
            })
            return
        }
        renderScheduled()
        renderAuto()
    }

    private fun renderScheduled() {
        val ctx = this
        val body = section(ctx, content, getString(R.string.plus_scheduled))

        // false sorts before true, so pending and sending items come first, then all by time.
        // Example: sent at 9:00, pending at 11:00 and pending at 10:00 show as 10:00, 11:00, 9:00.
        val items = app.plus.items().sortedWith(
            compareBy({ it.state != "pending" && it.state != "sending" },
                { it.at }))
        if (items.isEmpty()) {
            body.addView(text(ctx, getString(R.string.plus_scheduled_empty), Type.CALLOUT, R.color.text_muted)
                .apply { setPadding(0, dp(ctx, 12), 0, dp(ctx, 12)) })
        }
        items.forEach { body.addView(itemRow(it)) }
        body.addView(row(ctx, button(ctx, getString(R.string.plus_scheduled_new)) { compose() }))
    }

    private fun itemRow(item: ScheduledText): View {
        val ctx = this
        // Any state not listed shows as pending.
        val (stateRes, stateColour) = when (item.state) {
            "sent" -> R.string.plus_state_sent to R.color.link
            "failed" -> R.string.plus_state_failed to R.color.danger
            "missed" -> R.string.plus_state_missed to R.color.warning
            "sending" -> R.string.plus_state_sending to R.color.text_muted
            else -> R.string.plus_state_pending to R.color.text_muted
        }
        val column = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Give the text column the free width beside the remove control.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        // Forced left to right so digits and a leading plus sign keep their order in a
        // right-to-left layout.
        val number = text(ctx, item.to, Type.HEADLINE).apply { textDirection = View.TEXT_DIRECTION_LTR }
        column.addView(number)
        column.addView(text(ctx, item.body, Type.CALLOUT).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        column.addView(text(
            ctx, "${dateTime(item.at)} · ${getString(stateRes)}", Type.FOOTNOTE, stateColour))
        return row(ctx, column, button(ctx, getString(R.string.plus_remove), Kind.DESTRUCTIVE, compact = true) {
            app.plus.remove(item.id)
        })
    }

    /** One step to compose, then the native date and time pickers. */
    private fun compose() {
        val ctx = this
        val number = field(getString(R.string.plus_field_number), InputType.TYPE_CLASS_PHONE)
            .also { it.textDirection = View.TEXT_DIRECTION_LTR }
        val body = field(getString(R.string.plus_field_text),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
            .apply { isSingleLine = false; minLines = 3; maxLines = 6; setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10)) }
            .apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(ctx, 8) }
            }
        val form = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(ctx, 20), dp(ctx, 8), dp(ctx, 20), 0)
            addView(number)
            addView(body)
        }
        AlertDialog.Builder(ctx)
            .setTitle(R.string.plus_scheduled_new)
            .setView(form)
            .setPositiveButton(R.string.plus_pick_time) { _, _ ->
                val to = number.text.toString()
                val text = body.text.toString()
                // Both checks run before the pickers open, so a bad number or blank text never
                // costs the user a date and time choice.
                if (TextPlan.number(to) == null) return@setPositiveButton refused("number")
                if (text.isBlank()) return@setPositiveButton refused("body")
                // add returns null when it accepts the text, otherwise a refusal code for refused.
                pickTime { at -> app.plus.add(to, text, at)?.let { refused(it) } }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Date, then time, starting ten minutes from now; hands the chosen instant to [done]. */
    private fun pickTime(done: (Long) -> Unit) {
        // Adding ten minutes can roll the date too. Example: at 23:55 the pickers start on the
        // next day at 00:05.
        val later = Calendar.getInstance().apply { add(Calendar.MINUTE, 10) }
        DatePickerDialog(this, { _, y, m, d ->
            TimePickerDialog(this, { _, h, min ->
                val at = Calendar.getInstance().apply {
                    set(y, m, d, h, min, 0)
                    set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                done(at)
            }, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), true).show()
        }, later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
            .apply { datePicker.minDate = System.currentTimeMillis() - 1000 }.show()
    }

    /**
     * Codes not listed fall back to the feature-ended message.
     */
    private fun refused(code: String) {
        val msg = when (code) {
            "number" -> R.string.plus_err_number
            "body" -> R.string.plus_err_body
            "full" -> R.string.plus_err_full
            "past" -> R.string.plus_err_past
            else -> R.string.plus_texts_ended
        }
        AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, null).show()
    }

    private fun renderAuto() {
        val ctx = this
        val body = section(ctx, content, getString(R.string.plus_auto))

        val toggle = Switch(ctx).apply { isChecked = app.plus.autoOn }
        toggle.setOnCheckedChangeListener { _, on ->
            // An autoresponder with nothing to say is refused, not silently enabled.
            if (on && app.plus.autoText.isBlank()) {
                // Setting isChecked here calls this listener again with on false, which stores
                // autoOn as false.
                toggle.isChecked = false
                refused("body")
                return@setOnCheckedChangeListener
            }
            app.plus.autoOn = on
        }
        body.addView(row(ctx, text(ctx, getString(R.string.plus_auto_switch)).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }, toggle))

        val editor = field(getString(R.string.plus_auto_hint),
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
            .apply { isSingleLine = false; minLines = 2; maxLines = 5; setPadding(dp(ctx, 14), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10)) }
            .apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = dp(ctx, 10) }
            }
        // Keep an unsaved draft across re-renders instead of replacing it with the saved text.
        editor.setText(autoDraft ?: app.plus.autoText)
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) { autoDraft = s?.toString() }
        })
        body.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(ctx, 12))
            addView(editor)
            addView(button(ctx, getString(R.string.plus_auto_save), Kind.SECONDARY) {
                // The draft is cleared first, so later renders show the stored text instead of the
                // old draft.
                autoDraft = null
                app.plus.autoText = editor.text.toString()
            }.also { (it.layoutParams as LinearLayout.LayoutParams).topMargin = dp(ctx, 10) })
        })
        body.addView(text(ctx, getString(R.string.plus_auto_note), Type.FOOTNOTE, R.color.text_muted)
            .apply { setPadding(0, dp(ctx, 12), 0, dp(ctx, 12)) })
    }

    /**
     * Single-line by default: 48 dp high with no vertical padding. The multi-line fields replace
     * both.
     */
    private fun field(hint: String, type: Int): EditText = EditText(this).apply {
        this.hint = hint
        inputType = type
        style(this, Type.BODY)
        setTextColor(getColor(R.color.text))
        setHintTextColor(getColor(R.color.text_muted))
        background = GradientDrawable().apply {
            setColor(getColor(R.color.surface_muted))
            cornerRadius = dp(this@PlusTextsActivity, 12).toFloat()
        }
        setPadding(dp(this@PlusTextsActivity, 14), 0, dp(this@PlusTextsActivity, 14), 0)
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(this@PlusTextsActivity, 48))
            .apply { topMargin = dp(this@PlusTextsActivity, 8) }
    }

    /** Date and time in the Persian calendar, in Persian when the locale is Persian. */
    private fun dateTime(ms: Long): String {
        // Only the first locale decides. Any language other than Persian gets English names with
        // the Persian calendar.
        val locale = if (resources.configuration.locales[0].language == "fa") "fa@calendar=persian"
        else "en_US@calendar=persian"
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ULocale(locale))
            .format(Date(ms))
    }
}
