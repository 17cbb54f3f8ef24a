package app.listing;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.ConfirmDialogFragment;
import app.common.DatePickerFragment;
import app.common.ErrorHandler;
import app.common.TimePickerFragment;
import app.lead.Lead;
import app.listing.upload.LeadWorkflowFragment;
import app.listing.upload.LeadEditSaveErrorListener;
import app.listing.upload.LeadEditSaveListener;

import com.google.android.material.textfield.TextInputLayout;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * F_LeadEdit 显示一个屏幕，允许用户修改潜在客户的简单属性。
 * 当前支持的属性是名字、姓氏、手机号码、电子邮件地址和下次联系日期。
 */
public class LeadEditFragment extends Fragment
        implements
            LeadWorkflowFragment.EditCallback,
            TimePickerDialog.OnTimeSetListener,
            DatePickerDialog.OnDateSetListener
{

    /**
     * 由父片段实现的标记接口；实现时父片段被当作 {@link LeadDetailFragment} 使用。
     */
    public interface LeadEditListener {

    }

    /**
     * 父片段视图中的进度条
     */
    public ProgressBar progressBar;

    /**
     * 正在编辑的lead
     */
    public Lead 相关_; // related lead

    public TextInputLayout firstNameLayout;
    public TextInputLayout lastNameLayout;
    public TextInputLayout mobilePhoneLayout;
    public TextInputLayout emailLayout;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public EditText mobilePhoneInput;
    public EditText emailInput;
    public Button 日期按钮缺;
    public Button timeButton;
    public Button saveButton;

    private static final String DATE_PICKER_TAG = "F_DatePicker";
    private static final String TIME_PICKER_TAG = "F_TimePicker";

    public DatePickerFragment datePicker;
    public TimePickerFragment timePicker;

    /**
     * Captured once at construction. Every past/future choice of date format compares against this
     * instant, not the current time.
     */
    public final Date now = a.b.k.v.e();
    public final Calendar calendar = Calendar.getInstance();
    /**
     * The stored and sent next contact date uses this pattern. Z writes a numeric offset such as
     * -0500. The digits are plain ones whatever the device's locale, as the server expects.
     */
    public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public final SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
    public final SimpleDateFormat shortDateFormat = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());

    /**
     * 父片段，若其实现 {@link LeadEditListener}；否则为 null。
     */
    public LeadEditListener listener;

    /**
     * 执行保存请求的工作片段。
     */
    public LeadWorkflowFragment editController;

    /**
     * 下次联系日期；字符串为空表示未设置。
     */
    public Date nextContactDateValue;
    /**
     * This string, not nextContactDateValue, is what gets saved and sent. An empty string clears
     * the date.
     */
    public String nextContactDate;

    /**
     * 处理其他服务器错误。
     */
    public ErrorHandler errorReporter;

    /**
     * 解除回调；若活动正在结束，则移除工作片段。
     */
    @Override
    public void onPause() {
        super.onPause();
        // Detaches from the worker so results arriving while paused are held rather than delivered
        // to a stopped view.
        editController.editCallback = null;
        listener = null;
        // A value other than -1 means a request is in flight. The shared progress bar is hidden
        // here and shown again in G().
        if (editController.pendingState != -1) {
            hideProgress();
        }
        // The worker fragment is removed only when the activity is finishing, so it survives a
        // configuration change.
        if (getActivity() != null && getActivity().isFinishing()) {
            close();
        }
    }

    /**
     * 重新连接父片段和回调，并恢复挂起请求的状态。
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Only a parent that implements LeadEditListener is used; the helpers below then treat
            // it as a LeadDetailFragment.
            listener = (LeadEditListener) getParentFragment();
        } catch (ClassCastException ccx) {
            listener = null;
        }
        editController.editCallback = this;
        // requestState 3 means the save finished while detached. savedStatus then carries the
        // returned status, which is applied now.
        if (editController.pendingState != -1) {
            showProgress();
        }
        else if (editController.requestState == 3) {
            // 请求已完成但结果尚未应用
            commitLeadState(editController.savedStatus);
        }
    }

    /* ==========================================[ HELPERS ]======================================== */


    public final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        if (listener != null) {
            // Any LeadEditListener that is not a LeadDetailFragment throws ClassCastException
            // here.
            LeadDetailFragment.LeadDetailListener detailListener = ((LeadDetailFragment) listener).listener;
            if (detailListener != null) {
                detailListener.onLoadingChanged(false);
            }
        }
        saveButton.setEnabled(true);
    }


    /**
     * 移除工作片段并返回到 {@link LeadDetailFragment}。
     */
    public void finishEdit() {
        close();
        if (listener != null) {
            LeadDetailFragment detailFragment = (LeadDetailFragment) listener;
            detailFragment.getChildFragmentManager().popBackStack();
            LeadDetailFragment.LeadDetailListener detailListener = detailFragment.listener;
            if (detailListener != null) {
                detailListener.onLeadEditClosed();
            }
        }
    }

    public void close() {
        // 移除工作片段
        final FragmentTransaction 交易 = getFragmentManager().beginTransaction();
        交易.remove(editController);
        交易.commit();
    }


    /**
     * 仅当至少一个字段原本有值或已被填写时才保存；否则显示错误对话框。
     */
    public final void save() {
        // read fields
        String firstNameField = firstNameInput.getText().toString();
        String lastNameField = lastNameInput.getText().toString();
        String mobilePhoneField = mobilePhoneInput.getText().toString();
        String emailField = emailInput.getText().toString();
        // clear errors
        firstNameLayout.setErrorEnabled(false);
        lastNameLayout.setErrorEnabled(false);
        mobilePhoneLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        // update lead if changed
        JSONObject payload = new JSONObject();
        boolean somethingChanged = false;
        try {
            // A field is sent if the lead had a value or the user entered one, so clearing a
            // filled field sends an empty string. Values are sent untrimmed. Fields blank on both
            // sides are left out.
            if (相关_.firstName.trim().length() > 0 || firstNameField.trim().length() > 0) {
                payload.put("first_name", firstNameField);
                somethingChanged = true;
            }
            if (相关_.lastName.trim().length() > 0 || lastNameField.trim().length() > 0) {
                payload.put("last_name", lastNameField);
                somethingChanged = true;
            }
            if (相关_.mobilePhone.trim().length() > 0 || mobilePhoneField.trim().length() > 0) {
                payload.put("mobile_phone", mobilePhoneField);
                somethingChanged = true;
            }
            if (相关_.email.trim().length() > 0 || emailField.trim().length() > 0) {
                payload.put("email", emailField);
                somethingChanged = true;
            }
            // An empty nextContactDate after a reset is sent as an empty string, which clears the
            // stored date.
            if (!相关_.nextContactDate.equals("") || !nextContactDate.equals("")) {
                payload.put("next_contact_date", nextContactDate);
                somethingChanged = true;
            }
        }
        catch (JSONException jx) {
            // 甚至不应该来这里
        }
        if (somethingChanged) {
            // 数据已更改：提交更新
            showProgress();
            // Marks the request as pending so G() shows progress again after the fragment is
            // recreated.
            editController.pendingState = 3;
            editController.leadApi.updateLead(相关_.leadId, payload,
                    new LeadEditSaveListener(editController), new LeadEditSaveErrorListener(editController));
        }
        else {
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = getString(R.string.error_form_details);
            alert.negativeListener = null;
            alert.positiveListener = null;
            alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
    }

    public final void showProgress() {
        saveButton.setEnabled(false);
        if (listener != null) {
            LeadDetailFragment.LeadDetailListener detailListener = ((LeadDetailFragment) listener).listener;
            if (detailListener != null) {
                detailListener.onLoadingChanged(true);
            }
        }
        progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * 用lead的数据填充输入字段。
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        errorReporter = new ErrorHandler(getActivity());
        firstNameInput.setText(相关_.firstName);
        lastNameInput.setText(相关_.lastName);
        mobilePhoneInput.setText(a.b.k.v.f(相关_.mobilePhone));
        emailInput.setText(相关_.email);
        // The button shows the calendar's time, which onViewCreated set from the parsed date. Past
        // dates show as M/d/yyyy and future ones as a weekday. After a parse failure the calendar
        // is left unchanged, while nextContactDateValue holds the time of that failure.
        if (!nextContactDate.equals("")) {
            日期按钮缺.setText((nextContactDateValue.before(now) ? shortDateFormat : dayDateFormat)
                    .format(calendar.getTime()));
            timeButton.setText(timeFormat.format(nextContactDateValue));
        }
    }


    /* ================================[ 生命周期 ]==================================== */


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup 容器, Bundle s) {
        return inflater.inflate(R.layout.fragment_lead_data_edit, 容器, false);
    }

    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);

        // The worker is looked up by tag, so a recreated fragment reattaches to the request
        // already in flight.
        editController = LeadWorkflowFragment.obtain(getFragmentManager(), "WF_LeadManage_Edit");
        相关_ = getArguments().getParcelable("lead");

        setHasOptionsMenu(true);
    }

    public void commitLeadState(int status) {
        // The lead stores trimmed values, although the payload was sent untrimmed.
        相关_.firstName = firstNameInput.getText().toString().trim();
        相关_.lastName = lastNameInput.getText().toString().trim();
        相关_.mobilePhone = a.b.k.v.f(mobilePhoneInput.getText().toString().trim());
        相关_.email = emailInput.getText().toString().trim();
        相关_.nextContactDate = nextContactDate;
        // The status changes and the parent is told only when the server returned a different
        // status.
        if (status != 相关_.status) {
            相关_.status = status;
            if (listener != null)
                ((LeadDetailFragment) listener).notifyLeadLoaded();
        }
        // Clears the carried status after it has been applied.
        editController.savedStatus = 0;
        hideProgress();
        finishEdit();
    }

    /**
     * 显示保存错误；错误码为1时按错误类型标记对应的输入字段。
     *
     * @param errorCode  服务返回的错误码
     * @param errorType  错误类型
     */
    public void handleSaveError(int errorCode, String errorType) {
        hideProgress();
        int 错误信息 = R.string.lead_edit_error_other;
        // Code 1 is a field validation error. An unknown error type keeps the generic message but
        // still shows the dialog.
        if (errorCode == 1) {
            switch (errorType) {
                case "NoValidFields":
                    错误信息 = R.string.data_error_no_valid_fields;
                    break;
                case "InvalidFirstName":
                    firstNameLayout.setError(getString(R.string.lead_edit_error_first_name));
                    错误信息 = R.string.lead_edit_error_first_name;
                    break;
                case "InvalidLastName":
                    lastNameLayout.setError(getString(R.string.lead_edit_error_last_name));
                    错误信息 = R.string.lead_edit_error_last_name;
                    break;
                case "InvalidMobilePhone":
                    mobilePhoneLayout.setError(getString(R.string.lead_edit_error_mobile_phone));
                    错误信息 = R.string.lead_edit_error_mobile_phone;
                    break;
                case "InvalidEmail":
                    emailLayout.setError(getString(R.string.lead_edit_error_email));
                    错误信息 = R.string.lead_edit_error_email;
                    break;
                // A missing contact method marks both the phone and the email fields.
                case "InvalidContactMethod":
                    错误信息 = R.string.lead_edit_error_contact_method;
                    mobilePhoneLayout.setError(getString(R.string.lead_edit_error_mobile_phone));
                    emailLayout.setError(getString(R.string.lead_edit_error_email));
                    break;
                case "InvalidNextContactDate":
                    错误信息 = R.string.lead_edit_error_next_contact_date;
                    break;
            }
            ConfirmDialogFragment alert = new ConfirmDialogFragment();
            alert.title = null;
            alert.message = getString(错误信息);
            alert.negativeListener = null;
            alert.positiveListener = null;
            alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
        }
        else {
            if (errorType.equals("LeadNotFound")) {
                ConfirmDialogFragment alert = new ConfirmDialogFragment();
                alert.title = null;
                alert.message = getString(R.string.lead_edit_error_other);
                alert.negativeListener = null;
                // Only for LeadNotFound does confirming the dialog leave the editor.
                alert.positiveListener = (DialogInterface dialog, int n) -> finishEdit();
                alert.show(getActivity().getSupportFragmentManager(), "alertDialog");
            }
            else
                errorReporter.handleServerError(errorCode);
        }
    }

    /**
     * 绑定进度条、输入字段、日期和时间选择器以及按钮。
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        // The progress bar lives in the parent fragment's view, so this fragment cannot run
        // without a parent view.
        View parent = getParentFragment().getView();
        if (parent == null)
            throw new IllegalStateException("F_LeadEdit: no parent fragment view");
        progressBar = parent.findViewById(R.id.background_progressbar);

        firstNameLayout = v.findViewById(R.id.lead_first_name_wrap);
        firstNameInput = firstNameLayout.getEditText();
        lastNameLayout = v.findViewById(R.id.lead_last_name_wrap);
        lastNameInput = lastNameLayout.getEditText();
        mobilePhoneLayout = v.findViewById(R.id.lead_mobile_phone_wrap);
        mobilePhoneInput = mobilePhoneLayout.getEditText();
        emailLayout = v.findViewById(R.id.lead_email_wrap);
        emailInput = emailLayout.getEditText();

        // 日期和时间选择器（如已存在则复用）使用此 fragment 作为监听器
        datePicker = (DatePickerFragment) getFragmentManager().findFragmentByTag(DATE_PICKER_TAG);
        if (datePicker == null)
            datePicker = new DatePickerFragment();
        datePicker.dateSetListener = this;
        timePicker = (TimePickerFragment) getFragmentManager().findFragmentByTag(TIME_PICKER_TAG);
        if (timePicker == null)
            timePicker = new TimePickerFragment();
        timePicker.timeListener = this;

        日期按钮缺 = v.findViewById(R.id.date_button);
        日期按钮缺.setOnClickListener((View w) -> {
            // The pickers open at the calendar's value. With no date set, that value is the
            // fragment's creation time.
            datePicker.year = calendar.get(Calendar.YEAR);
            datePicker.month = calendar.get(Calendar.MONTH);
            datePicker.day = calendar.get(Calendar.DAY_OF_MONTH);
            datePicker.show(getFragmentManager(), DATE_PICKER_TAG);
        });

        timeButton = v.findViewById(R.id.time_button);
        timeButton.setOnClickListener((View w) -> {
            timePicker.hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            timePicker.minute = calendar.get(Calendar.MINUTE);
            timePicker.show(getFragmentManager(), TIME_PICKER_TAG);
        });

        ((ImageButton) v.findViewById(R.id.date_reset_button)).setOnClickListener((View w) -> {
            // Only the hour, minute and second fields are cleared; the calendar keeps the last
            // chosen day.
            calendar.clear(Calendar.HOUR_OF_DAY);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            nextContactDate = "";
            日期按钮缺.setText(getString(R.string.date));
            timeButton.setText(getString(R.string.time));
        });

        // A saved value takes precedence, so a date picked before recreation is not replaced by
        // the lead's stored one.
        nextContactDate = savedInstanceState != null ?
                savedInstanceState.getString("nextContactDate", 相关_.nextContactDate) : 相关_.nextContactDate;
        if (!nextContactDate.equals(""))
            try {
                nextContactDateValue = isoDateFormat.parse(nextContactDate);
                calendar.setTime(nextContactDateValue);
            }
            catch (ParseException px) {
                // An unparseable string is kept as it is and sent unchanged on save. Only the
                // display value falls back to the current time.
                nextContactDateValue = new Date();
            }

        this.saveButton = v.findViewById(R.id.save_button);
        this.saveButton.setOnClickListener((View w) -> save());
    }

    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inf) {
        inf.inflate(R.menu.save, m);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action and the save button run the same save().
        if (item.getItemId() == R.id.menu_item_save) {
            save();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only the next contact date string is saved here; onViewCreated reads it back, falling
        // back to the lead's value.
        outState.putString("nextContactDate", nextContactDate);
    }


    /************************
     *** 事件处理程序 ***
     ***********************/


    /**
     * 更新日期按钮
     */
    @Override
    public void onDateSet(DatePicker 来源, int year, int month, int day) {
        // The month is zero-based, as in Calendar.MONTH. The time of day stays as it was.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // Changing the date alone rewrites the whole timestamp, including the current hour and
        // minute.
        nextContactDate = isoDateFormat.format(calendar.getTime());
        日期按钮缺.setText((calendar.getTime().before(now) ? shortDateFormat : dayDateFormat)
                .format(calendar.getTime()));
    }


    /**
     * 更新时间按钮
     */
    @Override
    public void onTimeSet(TimePicker _image, int hourOfDay, int minute) {
        // The seconds are not reset. With no date chosen, the date part comes from the calendar's
        // current day, so setting only the time also sets a date.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        nextContactDate = isoDateFormat.format(calendar.getTime());
        timeButton.setText(timeFormat.format(calendar.getTime()));
    }

}
