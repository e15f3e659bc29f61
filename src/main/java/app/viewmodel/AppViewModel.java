package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class AppViewModel extends ViewModel {
    private MutableLiveData<String> store;
    private String name;

    /**
     * Created on first call; later calls return the same instance.
     */
    public MutableLiveData<String> getStore() {
        if (store == null) {
            store = new MutableLiveData<>();
        }
        return store;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
