package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Keeps screen state that survives configuration changes: an observable entry-point URL that is
 * created lazily, and a plain picker-state string.
 */
public class AppViewModel extends ViewModel {
    private MutableLiveData<String> entryPointUrl;
    private String statePickerInfo;

    public MutableLiveData<String> getEntryPointUrl() {
        // The LiveData is created on first access, and every later caller gets that same instance,
        // so all observers share it.
        if (entryPointUrl == null) {
            entryPointUrl = new MutableLiveData<>();
        }
        return entryPointUrl;
    }

    public String getStatePickerInfo() {
        // Null until it is set; because this is a plain field, observers are not notified when it
        // changes.
        return statePickerInfo;
    }

    public void setStatePickerInfo(String statePickerInfo) {
        this.statePickerInfo = statePickerInfo;
    }
}
