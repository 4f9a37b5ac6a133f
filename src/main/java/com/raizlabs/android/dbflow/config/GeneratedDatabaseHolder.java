package com.raizlabs.android.dbflow.config;

import com.meiqia.client.model.AgentGroup_Adapter;
import com.meiqia.client.model.VisitInfo;
import com.meiqia.client.stroage.converter.TagListConverter;
import com.meiqia.client.stroage.converter.VisitInfoConverter;
import com.meiqia.client.stroage.database.MAgentMigration3;
import com.meiqia.client.stroage.database.MQDataBase;
import com.meiqia.client.stroage.model.Conversation_Adapter;
import com.meiqia.client.stroage.model.MAgent;
import com.meiqia.client.stroage.model.MAgent_Adapter;
import com.meiqia.client.stroage.model.PermItem_Adapter;
import com.meiqia.client.stroage.model.QuickReplyViewItem_Adapter;
import com.meiqia.client.stroage.model.TagList;

/**
 * The app's database holder, kept by hand like the *_Adapter classes (DBFlow's annotation
 * processor writes it); FlowManager.init finds it by this name. It registers the TagList and
 * VisitInfo converters and defines MQDataBase (its NAME and VERSION) with the five tables and
 * the migration to version 3.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    public GeneratedDatabaseHolder() {
        typeConverters.put(TagList.class, new TagListConverter());
        typeConverters.put(VisitInfo.class, new VisitInfoConverter());

        DatabaseDefinition database = new DatabaseDefinition(MQDataBase.NAME, MQDataBase.VERSION);
        database.addMigration(3, new MAgentMigration3(MAgent.class));
        database.addModelAdapter(new AgentGroup_Adapter(this, database), this);
        database.addModelAdapter(new Conversation_Adapter(this, database), this);
        database.addModelAdapter(new MAgent_Adapter(this, database), this);
        database.addModelAdapter(new PermItem_Adapter(this, database), this);
        database.addModelAdapter(new QuickReplyViewItem_Adapter(this, database), this);
    }
}
