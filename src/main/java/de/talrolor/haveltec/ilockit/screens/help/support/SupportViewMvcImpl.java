/*
 * Inflates the support form and exposes its subject, message and device fields, submit button and
 * Android-version spinner through the support view contract. The constructor looks up the widgets
 * and wires their listeners before filling the spinner, so later getters and setters rely on every
 * field being set. Button clicks and spinner selections are not handled here but forwarded to
 * every registered listener. The spinner carries a trailing prompt item that the adapter hides
 * from the drop-down list and selects at start as a placeholder.
 */
package de.talrolor.haveltec.ilockit.screens.help.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SupportViewMvcImpl extends BaseObservableViewMvc<SupportViewMvc.Listener> implements SupportViewMvc {

    private TextInputEditText etSubject;
    private TextInputEditText etMessage;
    private TextInputEditText etDevice;
    private Button btnSubmit;
    private Spinner spApiVersion;


    public SupportViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_support, parent, false));

        etSubject = findViewById(R.id.activity_mail_support_subject_et);
        etMessage = findViewById(R.id.activity_mail_support_message_et);
        etDevice = findViewById(R.id.activity_mail_support_smartphone_et);
        btnSubmit = findViewById(R.id.activity_mail_support_submit_btn);
        spApiVersion = findViewById(R.id.activity_mail_support_api_spinner);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every listener registered at click time is notified. With none registered, e.g.
                // after onStop, the click does nothing.
                for (SupportViewMvc.Listener listener:
                     getListeners()) {
                    listener.onSubmitClicked();
                }
            }
        });
        spApiVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (SupportViewMvc.Listener listener:
                     getListeners()) {
                    // Passes the adapter item itself, a String here, rather than its position.
                    listener.onItemSelected(parent.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        initSpinner();
    }

    private void initSpinner() {
        String[] arraySpinner = new String[]{ "KitKat (4.4 - 4.4.4)", "Lollipop (5.0 - 5.1.1)", "Marshmallow (6.0 - 6.0.1)", "Nougat (7.0 - 7.1.2)",
                "Oreo (8.0 - 8.1)", "Pie (9)", "Q (10)", "R (11)", "S (12)", "T (13)", "U (14)"
        };
        // The adapter reports one item fewer than it holds. The last entry added, the localized
        // prompt, is therefore absent from the drop-down but still stored at index getCount().
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // At the prompt's position the item text is cleared and the prompt is set as hint,
                // so the closed spinner shows it as a hint rather than as a chosen value.
                if (position == getCount()) {
                    ((TextView)view.findViewById(android.R.id.text1)).setText("");
                    ((TextView)view.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                }
                return view;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }

        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // With the eleven version names plus the prompt, the adapter holds 12 items and getCount
        // returns 11. The versions are positions 0 to 10 and the prompt sits at 11.
        adapter.addAll(arraySpinner);
        // Must be added last, because the getCount override hides only the final item.
        adapter.add(getContext().getString(R.string.select_android_api_version));

        spApiVersion.setAdapter(adapter);
        // getCount() is 11 here, the prompt's index, so the spinner starts on the placeholder
        // instead of a version.
        spApiVersion.setSelection(adapter.getCount());
    }

    @Override
    public void setSubjectText(String subjectText) {
        etSubject.setText(subjectText);
    }

    @Override
    public String getSubjectText(){
        return etSubject.getText().toString();
    }

    @Override
    public String getMessageText(){
        return etMessage.getText().toString();
    }

    @Override
    public String getDeviceText(){
        return etDevice.getText().toString();
    }

    @Override
    public void setMessageErrorText(String errorText) {
        etMessage.setError(errorText);
    }

    @Override
    public void setSubjectErrorText(String errorText){
        etSubject.setError(errorText);
    }
    @Override
    public boolean isSubjectEmpty() {
        // Only exactly empty text counts as empty; a subject made of spaces passes this check.
        return etSubject.getText().toString().equals("");
    }

    @Override
    public boolean isMessageEmpty() {
        // Same rule as the subject: text of only whitespace counts as a message.
        return etMessage.getText().toString().equals("");
    }
}
