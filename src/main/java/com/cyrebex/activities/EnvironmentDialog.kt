/*
 * Lets the user pick one of six backend environments from a dialog shown over LoginActivity.
 * onCreate wires each button to a handler that stores the choice through UrlManager, updates the
 * LoginActivity debug label and dismisses the dialog. Button captions are then overwritten with
 * labels from UrlManager.appConfig entries whose code matches. Cancelling instead turns debug mode
 * off and refreshes the LoginActivity colours. Every handler reaches LoginActivity by casting the
 * dialog context to ContextThemeWrapper and its base context to LoginActivity, so the dialog must
 * be created with a LoginActivity context or those casts throw.
 */
package com.cyrebex.activities

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.widget.Button
import com.cyrebex.R
import com.cyrebex.asynctasks.UrlManager
import com.cyrebex.extensions.setSafeOnClickListener

class EnvironmentDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_dialog_layout)
        val stagingBtn = findViewById<Button>(R.id.stagingBtn)
        stagingBtn.setSafeOnClickListener {
            stagingClicked()
        }
        val developmentBtn = findViewById<Button>(R.id.developmentBtn)
        developmentBtn.setSafeOnClickListener {
            developmentClicked()
        }
        val productionBtn = findViewById<Button>(R.id.productionBtn)
        productionBtn.setSafeOnClickListener {
            productionClicked()
        }
        val stagingAWSBtn = findViewById<Button>(R.id.stagingAWSBtn)
        stagingAWSBtn.setSafeOnClickListener {
            stagingAWSClicked()
        }
        val developmentAWSBtn = findViewById<Button>(R.id.developmentAWSBtn)
        developmentAWSBtn.setSafeOnClickListener {
            developmentAWSClicked()
        }
        val productionAWSBtn = findViewById<Button>(R.id.productionAWSBtn)
        productionAWSBtn.setSafeOnClickListener {
            productionAWSClicked()
        }
        // Captions come from config entries matched by code. A button with no matching entry keeps
        // its layout caption, and when two entries share a code the later one wins. appConfig must
        // be non-null here or the !! throws.
        val config = UrlManager.appConfig
        for (constants in config!!) {
            if (constants.code == "OUTSMART_STAGING")
                findViewById<Button>(R.id.stagingBtn).text = constants.label
            if (constants.code == "OUTSMART_DEVELOPMENT")
                findViewById<Button>(R.id.developmentBtn).text = constants.label
            if (constants.code == "OUTSMART_PRODUCTION")
                findViewById<Button>(R.id.productionBtn).text = constants.label
            if (constants.code == "OUTSMART_STAGING_AWS")
                findViewById<Button>(R.id.stagingAWSBtn).text = constants.label
            if (constants.code == "OUTSMART_DEVELOPMENT_AWS")
                findViewById<Button>(R.id.developmentAWSBtn).text = constants.label
            if (constants.code == "OUTSMART_PRODUCTION_AWS")
                findViewById<Button>(R.id.productionAWSBtn).text = constants.label
        }
        // Cancelling is separate from dismiss(), which the button handlers call, so this runs only
        // when the dialog is cancelled rather than closed by choosing an environment. It clears
        // debug mode and restores the LoginActivity colours.
        setOnCancelListener {
            UrlManager.setDebugModeStatus(context, false)
            ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugColors()
        }
    }

    private fun stagingClicked() {
        // The second argument is the negation of the debug status as read before this change.
        // Unlike the other handlers, which show fixed text, the label here falls back to "Staging"
        // unless an OUTSMART_STAGING config entry supplies one.
        UrlManager.setStagingMode(context, !UrlManager.isDebugEnabled(context))
        var label = "Staging"
        for (constants in UrlManager.appConfig) {
            if (constants.code == "OUTSMART_STAGING") {
                label = constants.label
            }
        }
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugText(label)
        dismiss()
    }

    private fun developmentClicked() {
        UrlManager.setDevelopmentMode(context, !UrlManager.isDebugEnabled(context))
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugText("Development")
        dismiss()
    }

    private fun productionClicked() {
        // Production always passes false instead of the negated debug status. It is the only
        // button handler that also refreshes the LoginActivity colours.
        UrlManager.setProductionMode(context, false)
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugText("Production")
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugColors()
        dismiss()
    }

    private fun stagingAWSClicked() {
        UrlManager.setStagingAWSMode(context, !UrlManager.isDebugEnabled(context))
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugText("Staging AWS")
        dismiss()
    }

    private fun developmentAWSClicked() {
        UrlManager.setDevelopmentAWSMode(context, !UrlManager.isDebugEnabled(context))
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugText("Development AWS")
        dismiss()
    }

    private fun productionAWSClicked() {
        UrlManager.setProductionAWSMode(context, !UrlManager.isDebugEnabled(context))
        ((context as ContextThemeWrapper).baseContext as LoginActivity).setDebugText("Production AWS")
        dismiss()
    }

}
