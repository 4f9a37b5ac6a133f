package com.raizlabs.android.dbflow.config;

import android.util.Log;

import com.meiqia.client.model.AgentGroup_Adapter;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.stroage.database.MAgentMigration3;
import com.meiqia.client.stroage.database.MQDataBase;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.MAgent_Adapter;
import com.meiqia.client.stroage.model.PermItem_Adapter;
import com.meiqia.client.stroage.model.QuickReplyViewItem_Adapter;
import com.meiqia.client.stroage.model.TagList;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * The app's database holder, kept by hand like the *_Adapter classes (DBFlow's annotation
 * processor writes it); FlowManager.init finds it by this name. It registers the TagList and
 * VisitInfo converters and defines MQDataBase (its NAME and VERSION) with the five tables and
 * the migration to version 3.
 * Conversation's adapter and the two converters are named, not referenced: they need classes
 * that other issues bring (GsonUtils, the message models, LeaveMessageBean), and naming them
 * keeps this holder, and so the other four tables, in the build until then.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    private static final String TAG = "GeneratedDatabaseHolder";

    public GeneratedDatabaseHolder() {
        TypeConverter tagListConverter = (TypeConverter) newInstance("com.meiqia.client.stroage.converter.TagListConverter");
        if (tagListConverter != null) {
            typeConverters.put(TagList.class, tagListConverter);
        }
        TypeConverter visitInfoConverter = (TypeConverter) newInstance("com.meiqia.client.stroage.converter.VisitInfoConverter");
        if (visitInfoConverter != null) {
            typeConverters.put(VisitInfo.class, visitInfoConverter);
        }

        DatabaseDefinition database = new DatabaseDefinition(MQDataBase.NAME, MQDataBase.VERSION);
        database.addMigration(3, new MAgentMigration3(MAgent.class));
        database.addModelAdapter(new AgentGroup_Adapter(this, database), this);
        ModelAdapter<?> conversationAdapter = (ModelAdapter<?>) newInstance("com.meiqia.client.stroage.model.Conversation_Adapter", this, database);
        if (conversationAdapter != null) {
            database.addModelAdapter(conversationAdapter, this);
        }
        database.addModelAdapter(new MAgent_Adapter(this, database), this);
        database.addModelAdapter(new PermItem_Adapter(this, database), this);
        database.addModelAdapter(new QuickReplyViewItem_Adapter(this, database), this);
    }

    /**
     * An adapter is made from (holder, database), a converter from no arguments. A class not in
     * this build gives null, logged.
     */
    private static Object newInstance(String className, Object... args) {
        Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[]{DatabaseHolder.class, DatabaseDefinition.class};
        try {
            return Class.forName(className).getConstructor(types).newInstance(args);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, className + " is not in this build");
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
