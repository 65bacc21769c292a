/*
 * Copies new messages from an IMAP folder into the account's local store. synchronizeMailbox only
 * queues a task on the single-thread executor of the one instance getInstance creates, so syncs
 * run one after another and off the caller's thread. Each task opens the remote store when no
 * folder is given, skips messages whose UID the local folder already has, stores the rest with a
 * text preview and reports progress to an optional listener.
 */
package com.soldaro.tmpush.controller;

import android.app.Application;
import android.util.Log;

import com.soldaro.tmpush.Account;
import com.soldaro.tmpush.mail.Address;
import com.soldaro.tmpush.mail.ServerSettings;
import com.soldaro.tmpush.mail.Store;
import com.soldaro.tmpush.mail.store.LocalStore;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;

/**
 * Runs mail work on one worker thread of its own, in the order it was asked for.
 */
public class MessagingController {
    private static final int PREVIEW_LENGTH = 100;
    /**
     * Created once in getInstance under the class lock, so every caller shares one worker thread.
     */
    private static MessagingController inst = null;

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    public static synchronized MessagingController getInstance(Application application) {
        if (inst == null) {
            inst = new MessagingController();
        }
        return inst;
    }

    /**
     * Copies each message of the remote folder that the local folder lacks. The remote folder is
     * opened from the account's store URI unless one is given.
     */
    public void synchronizeMailbox(final Account account, final String folder,
            final MessageRetrievalListener listener, final Folder providedRemoteFolder) {
        mWorker.execute(new Runnable() {
            public void run() {
                synchronizeMailboxSynchronous(account, folder, listener, providedRemoteFolder);
            }
        });
    }

    private void synchronizeMailboxSynchronous(Account account, String folder,
            MessageRetrievalListener listener, Folder providedRemoteFolder) {
        javax.mail.Store remoteStore = null;
        Folder remoteFolder = providedRemoteFolder;
        // Counts only newly stored messages; it reaches messagesFinished even when the sync stops
        // on an error.
        int stored = 0;
        try {
            if (remoteFolder == null) {
                ServerSettings settings = Store.decodeStoreUri(account.getStoreUri());
                Properties props = new Properties();
                // Both values are milliseconds: 10 s to connect and 10 s for each read.
                props.put("mail.imap.connectiontimeout", "10000");
                props.put("mail.imap.timeout", "10000");
                remoteStore = Session.getInstance(props).getStore(settings.type);
                remoteStore.connect(settings.host, settings.port, settings.username, settings.password);
                // Only a store opened here is held in remoteStore, so the finally block closes it
                // and leaves a folder passed in by the caller alone.
                remoteFolder = remoteStore.getFolder(folder);
            }
            if (!remoteFolder.isOpen()) {
                // Read-only: the sync reads messages and flags and changes nothing on the server.
                remoteFolder.open(Folder.READ_ONLY);
            }
            LocalStore.LocalFolder localFolder = account.getLocalStore().getFolder(folder);
            javax.mail.Message[] messages = remoteFolder.getMessages();
            for (int i = 0; i < messages.length; i++) {
                javax.mail.Message message = messages[i];
                // UIDs, not message numbers, decide which messages are already local; the cast
                // requires the remote folder to support UIDs.
                String uid = String.valueOf(((UIDFolder) remoteFolder).getUID(message));
                if (localFolder.hasMessage(uid)) {
                    continue;
                }
                if (listener != null) {
                    // i and the total count every message, skipped ones included: with 10 on the
                    // server and 7 already local, only the 3 new ones are reported, each at its
                    // own position out of 10.
                    listener.messageStarted(uid, i, messages.length);
                }
                InternetAddress from = (message.getFrom() == null || message.getFrom().length == 0)
                        ? null : (InternetAddress) message.getFrom()[0];
                LocalStore.LocalMessage localMessage = localFolder.storeMessage(uid, message.getSubject(),
                        from == null ? null : new Address(from.getAddress(), from.getPersonal()),
                        InternetAddress.toString(message.getRecipients(javax.mail.Message.RecipientType.TO)),
                        message.getSentDate(), message.isSet(Flags.Flag.SEEN),
                        message.isSet(Flags.Flag.FLAGGED), getPreview(message));
                stored++;
                if (listener != null) {
                    listener.messageFinished(localMessage, i, messages.length);
                }
            }
        } catch (Exception e) {
            // Any failure ends the loop; messages stored before it stay stored and the rest are
            // copied by a later sync.
            Log.e("tmpush", "synchronizeMailbox of " + folder + " failed", e);
        } finally {
            try {
                if (remoteStore != null) {
                    remoteStore.close();
                }
            } catch (Exception e) {
                Log.e("tmpush", "Unable to close the remote store", e);
            }
        }
        if (listener != null) {
            // Called whatever happened above: after a failure at the third of five new messages it
            // gets 2.
            listener.messagesFinished(stored);
        }
    }

    /**
     * The start of the first text part, as a short preview.
     */
    private static String getPreview(Part part) throws Exception {
        // A text part gives its trimmed content cut to PREVIEW_LENGTH: a 250-character body yields
        // its first 100 characters, a 40-character one is returned whole.
        if (part.isMimeType("text/*")) {
            String text = String.valueOf(part.getContent()).trim();
            return text.length() > PREVIEW_LENGTH ? text.substring(0, PREVIEW_LENGTH) : text;
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            // Parts are tried in order, depth first, and the first one yielding text wins.
            for (int i = 0; i < multipart.getCount(); i++) {
                String preview = getPreview(multipart.getBodyPart(i));
                if (preview != null) {
                    return preview;
                }
            }
        }
        // Null for parts with no text, such as images, and for multiparts with no text part
        // inside.
        return null;
    }
}
