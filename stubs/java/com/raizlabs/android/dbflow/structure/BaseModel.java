// Stands in for DBFlow 3.x's BaseModel: a model that writes itself through its table's adapter.
// It holds no fields, so Gson reads and writes its subclasses as plain beans.
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;

public class BaseModel {

    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> getModelAdapter() {
        return (ModelAdapter<BaseModel>) FlowManager.getModelAdapter(getClass());
    }

    public void insert() {
        getModelAdapter().insert(this);
    }

    public void update() {
        getModelAdapter().update(this);
    }

    public boolean exists() {
        return getModelAdapter().exists(this);
    }
}
