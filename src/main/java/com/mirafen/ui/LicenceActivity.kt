package com.mirafen.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity as ComponentBase
import androidx.lifecycle.lifecycleScope
import app.call.LicenceCheckCoroutine
import app.enrollment.LicenceException
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.mirafen.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ui.binding.LoginFormBinding

/**
 * The licence key of a plain SIP account: the key is checked at the licence server, and only a
 * key the server accepts is stored ("mirafen.licence"/"key", where Home's weekly check reads it).
 */
class LicenceActivity : ComponentBase() {
    lateinit var binding: LoginFormBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_licence, null, false) as LinearLayout
        binding = LoginFormBinding(
            root, root.findViewById(R.id.licenceCancel), root.findViewById(R.id.licenceCheck),
            root.findViewById(R.id.title), root.findViewById(R.id.licenceKey), root.findViewById(R.id.progress),
            root.findViewById(R.id.error), root.findViewById(R.id.toolbar),
        )
        setContentView(root)
        (binding.toolbar as MaterialToolbar).setNavigationOnClickListener { finish() }
        binding.primaryLayout.setOnClickListener { finish() }
        binding.primaryButton.setOnClickListener { checkKey() }
        (binding.inputField as TextInputEditText).setText(getSharedPreferences("mirafen.licence", MODE_PRIVATE).getString("key", ""))
    }

    private fun checkKey() {
        val key = (binding.inputField as TextInputEditText).text?.toString()?.trim().orEmpty()
        val message = binding.contentLayout as TextView
        if (key.isEmpty()) {
            message.setText(R.string.licence_key_missing)
            return
        }
        setBusy(true)
        lifecycleScope.launch {
            @Suppress("UNCHECKED_CAST")
            val result = withContext(Dispatchers.IO) {
                LicenceCheckCoroutine(this@LicenceActivity, key, null).invoke(this, null) as Result<Any?>
            }
            setBusy(false)
            result.onSuccess {
                getSharedPreferences("mirafen.licence", MODE_PRIVATE).edit()
                    .putString("key", key)
                    .putBoolean("ok", true)
                    .putLong("checked_at", System.currentTimeMillis())
                    .apply()
                Toast.makeText(this@LicenceActivity, R.string.licence_saved, Toast.LENGTH_SHORT).show()
                finish()
            }.onFailure { error ->
                message.text = if (error is LicenceException) error.message else getString(R.string.licence_network_error)
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        binding.progressBar.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        binding.primaryButton.isEnabled = !busy
        binding.inputField.isEnabled = !busy
        if (busy) (binding.contentLayout as TextView).text = ""
    }
}
