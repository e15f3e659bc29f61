package app.viewmodel;

import androidx.lifecycle.L_2;
import androidx.lifecycle.t_2;

public class AppViewModel extends L_2 {
    private t_2 store;
    private String name;

    /**
     * Created on first call; later calls return the same instance.
     */
    public t_2 getStore() {
        if (store == null) {
            store = new t_2();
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
