/*
 * Collects the server address, port, user id and background color, keeps them in shared
 * preferences and, on Continue, loads the response tree from the server through ResponseList
 * before opening AFeedback. onResume fills the fields from saved values or defaults. When address,
 * port and user id were all saved before, it schedules a one-shot check that continues on its own
 * if the Continue button still holds focus. The address and port used for the request are read
 * back from the edit fields by an IClientNetProperty each time it is asked.
 */
package ru.almetor.qfeedback;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import ru.almetor.qsystem.common.model.IClientNetProperty;
import ru.almetor.qsystem.server.model.response.QRespItem;

import static ru.almetor.qfeedback.Utilize.APP_PREFERENCES;
import static ru.almetor.qfeedback.Utilize.APP_PREFERENCES_ADDRESS;
import static ru.almetor.qfeedback.Utilize.APP_PREFERENCES_COLOR;
import static ru.almetor.qfeedback.Utilize.APP_PREFERENCES_PORT;
import static ru.almetor.qfeedback.Utilize.APP_PREFERENCES_USER_ID;

public class AIndex extends AppCompatActivity {

    private EditText editTextAddress;
    private EditText editTextPort;
    private EditText editTextUserId;
    private EditText editTextColor;
    private Button btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aindex);
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        editTextAddress = (EditText) findViewById(R.id.editTextAddress);
        editTextPort = (EditText) findViewById(R.id.editTextPort);
        editTextUserId = (EditText) findViewById(R.id.editTextUserId);
        editTextColor = (EditText) findViewById(R.id.editTextColor);
        btn = (Button) findViewById(R.id.buttonContinue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        btn.requestFocus();
        // Each field shows the saved value when present, otherwise a built-in default; the color
        // default keeps its '#', which OnClickContinue strips.
        editTextAddress.setText(mSettings.contains(APP_PREFERENCES_ADDRESS) ? mSettings.getString(APP_PREFERENCES_ADDRESS, "203.0.113.10") : "203.0.113.10");
        editTextPort.setText(mSettings.contains(APP_PREFERENCES_PORT) ? mSettings.getInt(APP_PREFERENCES_PORT, 2708) + "" : "3128");
        editTextUserId.setText(mSettings.contains(APP_PREFERENCES_USER_ID) ? mSettings.getLong(APP_PREFERENCES_USER_ID, 2) + "" : "2");
        editTextColor.setText(mSettings.contains(APP_PREFERENCES_COLOR) ? mSettings.getString(APP_PREFERENCES_COLOR, "#98FB98") : "#98FB98");


        // The color is not required for auto-continue; on a first run, with nothing saved, no
        // timer is set and the screen waits for a tap.
        if (mSettings.contains(APP_PREFERENCES_USER_ID) && mSettings.contains(APP_PREFERENCES_ADDRESS) && mSettings.contains(APP_PREFERENCES_PORT)) {
            final Timer t = new Timer("1", true);
            // The delay is 5 * 1000 * 60 / 100 = 3000 ms, and the task runs once.
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Tapping into a field takes focus off the button, so editing anything skips
                    // the automatic continue.
                    if (btn.isFocused()) {
                        // Continue as a tap would, on the UI thread: a toast needs its looper.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OnClickContinue(null);
                            }
                        });
                    }
                }
            }, 5 * 1000 * 60 / 100);
        }
    }

    private SharedPreferences mSettings;

    /**
     * Runs from the button, or from the timer with a null view. It saves the fields, rejecting a
     * port or user id that is not a number, then asks the server for the tree. On success it
     * stores the user id and color in ResponseList and opens AFeedback; otherwise it shows the
     * no-data toast.
     */
    public void OnClickContinue(View view) {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_ADDRESS, editTextAddress.getText().toString());
        // A non-numeric port or user id saves nothing and shows the "no data" toast.
        try {
            editor.putInt(APP_PREFERENCES_PORT, Integer.parseInt(editTextPort.getText().toString()));
            editor.putLong(APP_PREFERENCES_USER_ID, Long.parseLong(editTextUserId.getText().toString()));
        } catch (NumberFormatException ex) {
            Toast.makeText(this, R.string.no_data_from_qsys, Toast.LENGTH_SHORT).show();
            return;
        }

        // Keeps only hex digits and forces exactly six: longer input is cut to its first six,
        // shorter input is left-padded with zeros, and empty becomes "000000". E.g. "#98FB98"
        // gives "98FB98"; "abc" takes "000" from "00000".substring(2), giving "000abc".
        String color = editTextColor.getText().toString().replaceAll("[^" + "\\dabcdefABCDEF" + "]", "");
        if (color.length() > 6) {
            color = color.substring(0, 6);
        } else {
            if (color.isEmpty()) {
                color = "0";
            }
            color = "00000".substring(color.length() - 1) + color;
        }
        editor.putString(APP_PREFERENCES_COLOR, color);
        editor.apply();

        // Each getter re-reads its edit field, so values are parsed and the host resolved again on
        // every call; getAddress returns null when the host cannot be resolved.
        IClientNetProperty np = new IClientNetProperty() {
            @Override
            public Integer getClientPort() {
                return Integer.parseInt(editTextPort.getText().toString());
            }

            @Override
            public Integer getPort() {
                return Integer.parseInt(editTextPort.getText().toString());
            }

            @Override
            public InetAddress getAddress() {
                InetAddress inetAddress = null;
                try {
                    inetAddress = InetAddress.getByName(editTextAddress.getText().toString());
                } catch (UnknownHostException e) {
                    Log.e("ERROR", e.getMessage());
                }
                return inetAddress;
            }
        };
        QRespItem ri = null;
        // An unresolvable host, or a failed lookup, skips the request and falls through to the
        // "no data" toast.
        try {
            if (np.getAddress() != null) {

                ResponseList.getInstance().setNetProperty(np);
                // refresh stores the property again and returns the fetched root, or null when the
                // fetch fails.
                ri = ResponseList.getInstance().refresh(np);

            }
        } catch (Throwable ex) {
            Log.e("QSystem", "Error", ex);
        }
        if (ri == null) {
            Toast toast = Toast.makeText(this,
                    R.string.no_data_from_qsys, Toast.LENGTH_SHORT);

            toast.show();
        } else {
            // apply has already updated the in-memory preferences, so this reads the id just
            // saved.
            ResponseList.getInstance().setUserId(mSettings.getLong(APP_PREFERENCES_USER_ID, 0));
            ResponseList.getInstance().setColor(color);
            Intent intent = new Intent(this, AFeedback.class);
            startActivity(intent);
        }
    }
}
