/*
 * Shows one error message in a padded TextView built in code: the ERROR extra CONNECTION maps to
 * the err_connection string, and any other value is shown as it is.
 */
package idn.dewa.wlb2c.talenta88;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the error that the ERROR extra names.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String error = getIntent().getStringExtra("ERROR");
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        // Comparing from the constant side means a missing extra (null) takes the else branch
        // instead of throwing.
        text.setText("CONNECTION".equals(error) ? getString(R.string.err_connection) : error);
        setContentView(text);
    }
}
