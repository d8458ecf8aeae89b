package com.NY19000966.schoolwires.mobile;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.InboxMessage;

import org.json.JSONObject;

/**
 * Stores what the server sends about the community (the inbox messages) in the database.
 */
public class CommunityDataUtil {

    /**
     * Inserts or updates one message of the server's inbox list. What only this device knows is
     * kept: a message read here stays read, and one deleted here stays deleted.
     */
    public static void insertInboxMessage(JSONObject inboxJSON, Data db) throws SQLException {
        Dao<InboxMessage, Integer> inboxDao = db.getInboxMessages();
        InboxMessage message = new InboxMessage(inboxJSON);

        // The stored row, if any, is read before createOrUpdate overwrites it.
        InboxMessage stored = inboxDao.queryForId(message.getId());
        boolean deleted = false;
        if (stored != null) {
            // Read is sticky: read on the server or on this device stays read.
            message.setRead(message.getRead() || stored.getRead());
            // The deleted flag is read from the database before the write replaces the row.
            deleted = inboxDao.queryBuilder().where().idEq(message.getId()).and().eq("deleted", true).countOf() > 0;
        }

        inboxDao.createOrUpdate(message);

        // Setting deleted again after the write keeps a message deleted here from coming back.
        if (deleted) {
            UpdateBuilder<InboxMessage, Integer> update = inboxDao.updateBuilder();
            update.updateColumnValue("deleted", true);
            update.where().idEq(message.getId());
            update.update();
        }
    }
}
