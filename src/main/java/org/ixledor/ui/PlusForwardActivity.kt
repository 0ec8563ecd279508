/*
 * Builds a forwarding settings screen whose body is thrown away and rebuilt by render() whenever
 * something changes. onCreate sets up a scrolling column with a title and an empty content area.
 * onResume registers a listener on app.forward, calls flush, asks for the bot status and renders;
 * onPause removes the listener again. Switches and buttons write straight to app.forward, while
 * unsaved field text, the last feedback note and the bot status are kept in activity fields so
 * they survive each rebuild. Callbacks are posted to the main looper before they touch views or
 * these fields.
 */
package org.ixledor.ui

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import org.ixledor.R
import org.ixledor.TetherApp
import org.ixledor.core.ForwardPlan
import org.json.JSONObject

/**
 * Plus forwarding settings: the forwarder switch, the shared bot route
 * and the user's own token and chat. Turning forwarding on goes through
 * a confirming dialog.
 */
class PlusForwardActivity : Activity() {
    private lateinit var app: TetherApp
    /**
     * Callbacks from app.forward are routed through this handler so that view changes and field
     * writes run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var content: LinearLayout
    /**
     * Last status object from botStatus. It is null both before any answer and when the answer
     * itself was null; asked tells these two cases apart.
     */
    private var bot: JSONObject? = null
    private var asked = false
    /**
     * One line of feedback shown in the forwarder section, set by the test button, a failed link
     * or an invalid save; only a valid save clears it.
     */
    private var note: String? = null
    /**
     * Text typed into a field but not yet saved; null means the field shows the stored value from
     * app.forward instead.
     */
    private var tokenDraft: String? = null
    private var chatDraft: String? = null

    /**
     * Held as a single instance so that removeListener in onPause gets the same object that
     * addListener got; a fresh lambda would be a different instance.
     */
    private val listener: () -> Unit = { main.post { render() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }
        col.addView(text(getString(R.string.fwd_title), Type.TITLE2).apply {
            isAccessibilityHeading = true
            setPadding(dp(4), dp(12), dp(4), dp(12))
        })
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(content)
        setContentView(ScrollView(this).apply {
            addView(col)
            setBackgroundColor(getColor(R.color.bg))
            fitsSystemWindows = true
        })
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so listener-driven renders happen only while the
        // screen is resumed.
        app.forward.addListener(listener)
        app.forward.flush()
        refreshBot()
        render()
    }

    override fun onPause() {
        app.forward.removeListener(listener)
        super.onPause()
    }

    /**
     * The status arrives through a callback and is posted to the main thread, where asked is set
     * so render stops showing the checking message.
     */
    private fun refreshBot() = app.forward.botStatus { status ->
        main.post {
            bot = status
            asked = true
            render()
        }
    }

    private fun render() {
        // The views are rebuilt on every change; remember which field
        // had focus so it can get it back after the rebuild.
        val focused = currentFocus as? EditText
        // Only fields built by field() carry a tag ("token" or "chat"), so only those can get
        // focus back after the rebuild.
        val focusedKey = focused?.tag
        content.removeAllViews()
        // Without Plus, only a notice card is shown; the drafts and the note are left as they are.
        if (!app.licence.plus()) {
            content.addView(card().apply { addView(muted(getString(R.string.plus_texts_ended))) })
            return
        }
        val forward = app.forward

        // --- The forwarder ------------------------------------------------
        val forwarding = section(content, getString(R.string.fwd_section))
        forwarding.addView(row(
            label(getString(R.string.fwd_switch)),
            Switch(this).apply {
                // Set before the listener is attached, so the initial value does not fire the
                // change callback.
                isChecked = forward.on
                setOnCheckedChangeListener { _, on ->
                    if (on) {
                        // Turning the switch on writes nothing yet; confirmOn decides. Turning it
                        // off writes immediately.
                        confirmOn(this)
                    } else forward.on = false
                }
            },
        ))
        forwarding.addView(row(
            label(getString(R.string.fwd_codes_only)),
            Switch(this).apply {
                // Only the value "codes" shows the switch on; any other stored mode shows it off
                // and becomes "all" if the switch is toggled.
                isChecked = forward.mode == "codes"
                setOnCheckedChangeListener { _, codes ->
                    forward.mode = if (codes) "codes" else "all"
                }
            },
        ))
        forwarding.addView(muted(getString(R.string.fwd_warning)))
        forward.error?.let { code ->
            forwarding.addView(text(errorText(code), Type.FOOTNOTE, R.color.danger).apply {
                setPadding(0, dp(12), 0, dp(12))
            })
        }
        // Shown only for a positive count; zero or negative counts add nothing.
        if (forward.waiting > 0) {
            forwarding.addView(muted(getString(R.string.fwd_waiting, forward.waiting)))
        }
        note?.let { forwarding.addView(muted(it)) }
        forwarding.addView(row(button(getString(R.string.fwd_test), Kind.SECONDARY) {
            // The note is set and rendered at once so the sending message appears before the
            // result. A null error in the callback means success.
            note = getString(R.string.fwd_test_sending); render()
            forward.test(getString(R.string.fwd_test_text)) { err ->
                main.post {
                    note = if (err == null) getString(R.string.fwd_test_ok) else errorText(err); render()
                }
            }
        }))

        // --- Route: the shared bot ----------------------------------------
        val via = section(content, getString(R.string.fwd_bot_section))
        via.addView(row(
            label(getString(R.string.fwd_bot_use)),
            Switch(this).apply {
                isChecked = forward.route == "bot"
                setOnCheckedChangeListener { _, useBot ->
                    forward.route = if (useBot) "bot" else "own"
                }
            },
        ))
        val status = bot
        // Branches are checked in order. Example: a status of {"ready":true} has no "linked" key,
        // so optBoolean returns false and the link button is shown. A null status after the query
        // shows the offline message.
        when {
            !asked -> via.addView(muted(getString(R.string.fwd_bot_checking)))
            status == null -> via.addView(muted(getString(R.string.err_offline)))
            !status.optBoolean("ready") -> via.addView(muted(getString(R.string.fwd_bot_unavailable)))
            status.optBoolean("linked") -> {
                via.addView(valueRow(
                    getString(R.string.fwd_bot_state),
                    getString(R.string.fwd_bot_linked),
                    R.color.link,
                ))
                via.addView(row(button(getString(R.string.fwd_bot_unlink), Kind.DESTRUCTIVE) {
                    // After unlinking, the status is queried again so the section switches to the
                    // link button.
                    app.forward.botUnlink { refreshBot() }
                }))
            }
            else -> {
                via.addView(muted(getString(R.string.fwd_bot_how)))
                via.addView(row(button(getString(R.string.fwd_bot_link)) {
                    // The callback gives a link string, or null, which is shown as the offline
                    // note.
                    app.forward.botLink { deep ->
                        main.post {
                            if (deep == null) {
                                note = getString(R.string.err_offline); render()
                                return@post
                            }
                            // runCatching swallows the failure when no app can open the link, and
                            // nothing is shown to the user in that case.
                            runCatching {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deep)))
                            }
                        }
                    }
                }))
            }
        }
        via.addView(muted(getString(R.string.fwd_bot_note)))

        // --- Route: the user's own token ----------------------------------
        val own = section(content, getString(R.string.fwd_own_section))
        val token = field(getString(R.string.fwd_own_token), InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, "token",
            tokenDraft ?: forward.ownToken) { tokenDraft = it }
        val chat = field(getString(R.string.fwd_own_chat), InputType.TYPE_CLASS_NUMBER or
            InputType.TYPE_NUMBER_FLAG_SIGNED, "chat", chatDraft ?: forward.ownChat) {
            chatDraft = it
        }
        own.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(12))
            addView(token)
            addView(chat)
            addView(button(getString(R.string.fwd_own_save), Kind.SECONDARY) {
                val t = token.text.toString()
                val c = chat.text.toString()
                // Both values must pass the checks; on failure the drafts stay so the user can
                // correct them.
                if (!ForwardPlan.validToken(t) || !ForwardPlan.validChat(c)) {
                    note = getString(R.string.fwd_own_invalid)
                    render()
                } else {
                    // Drafts are cleared so that later renders read the saved values from
                    // app.forward.
                    tokenDraft = null
                    chatDraft = null
                    note = null
                    forward.setOwn(t, c)
                }
            }.apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = dp(10)
            })
        })
        own.addView(muted(getString(R.string.fwd_own_note)))

        // Give focus back to the field that had it, cursor at the end.
        focusedKey?.let { key ->
            content.findViewWithTag<EditText>(key)?.let {
                // The cursor goes to the end, because the rebuilt field starts with its text but
                // no selection.
                it.requestFocus()
                it.setSelection(it.text.length)
            }
        }
    }

    /**
     * Asks before turning forwarding on; the switch stays off unless the
     * dialog is confirmed.
     */
    private fun confirmOn(toggle: Switch) {
        // Resetting the switch fires its change listener with false, which writes forward.on =
        // false; forwarding only becomes true through the positive button.
        toggle.isChecked = false
        android.app.AlertDialog.Builder(this)
            .setTitle(R.string.fwd_confirm_title)
            .setMessage(R.string.fwd_confirm_body)
            .setPositiveButton(R.string.fwd_confirm_yes) { _, _ -> app.forward.on = true }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Maps error codes to messages. Example: "http.404" gives the token message and "http.403" the
     * chat message, while "http.500" falls through to the generic message with the code included.
     */
    private fun errorText(code: String): String = when {
        code == "forward.plus_required" -> getString(R.string.plus_texts_ended)
        code == "forward.not_linked" -> getString(R.string.fwd_err_not_linked)
        code == "forward.own_missing" -> getString(R.string.fwd_own_invalid)
        code == "forward.not_configured" -> getString(R.string.fwd_bot_unavailable)
        code == "network.offline" -> getString(R.string.err_offline)
        code == "http.401" || code == "http.404" -> getString(R.string.fwd_err_token)
        code == "http.400" || code == "http.403" -> getString(R.string.fwd_err_chat)
        else -> getString(R.string.err_generic, code)
    }

    /** A row label that takes the width left beside its control. */
    private fun label(t: String): TextView = text(t).apply {
        // Zero width with weight 1 makes the label fill the space the control does not use.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    }

    private fun muted(value: String): TextView = text(value, Type.FOOTNOTE, R.color.text_muted).apply {
        setPadding(0, dp(12), 0, dp(12))
    }

    private fun field(
        hint: String,
        type: Int,
        tagKey: String,
        value: String,
        onChange: (String) -> Unit,
    ): EditText = EditText(this).apply {
        tag = tagKey // keeps the field's focus across a re-render
        setSingleLine(true)
        setHint(hint)
        inputType = type
        style(this, Type.BODY)
        setTextColor(getColor(R.color.text))
        setHintTextColor(getColor(R.color.text_muted))
        // Tokens and chat ids are read left to right whatever the layout direction of the locale.
        textDirection = View.TEXT_DIRECTION_LTR
        background = GradientDrawable().apply {
            setColor(getColor(R.color.surface_muted))
            cornerRadius = dp(12).toFloat()
        }
        setPadding(dp(14), 0, dp(14), 0)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(48)
        ).apply { topMargin = dp(8) }
        // The text is set before the watcher is added, so filling in the initial value does not
        // copy it into a draft.
        setText(value)
        addTextChangedListener(object : android.text.TextWatcher {
            override fun afterTextChanged(s: android.text.Editable?) {
                // Every edit copies the whole text into the draft; a null Editable counts as an
                // empty string.
                onChange(s?.toString().orEmpty())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
