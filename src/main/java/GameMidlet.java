/*
 * Runs the game canvas and its thread, and serves the game with blocking prompts, record-store
 * saves, page loading and a hero upload and download over HTTP GET. The prompts use a wait/notify
 * handshake: the game thread blocks in waitForCommand, and commandAction, running on the UI
 * thread, stores the pressed command and wakes it. Record-store access is serialized on lock,
 * which destroyApp also enters so that it waits for a running store operation to finish. The
 * upload and download methods build the shared requestUrl with appendHex and appendBytesHex before
 * a connection reads it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet implements CommandListener
{
    public GameCore game;
    public Display display;
    public final String saveGameName = "savegame";
    public final String autoSaveName = "autosave";
    /**
     * Indexed by resource kind as in resourceKinds: kind 0 pages are copied from textChunks, other
     * kinds are read from a bundled resource; pageOffsets[kind][sub] is where page sub ends and
     * pageEntries[kind] lists the pages that start a new chunk or file.
     */
    public final byte[][] pageData = new byte[3][];
    public final int[] loadedLengths = new int[3];
    public final short[] pageSizes = new short[3];
    public final short[][] pageOffsets = new short[3][];
    public final short[][] pageEntries = new short[3][];
    public final String[] resourceKinds = {"text", "pics"};
    byte[][] strings;
    /**
     * Monitor held by every record-store read and write, so a save and a load never interleave.
     */
    Object lock = new Object();
    
    /**
     * Bytes already passed through encodeText and game.shiftUp by showLoginForm; both are sent
     * length-prefixed with each request.
     */
    public byte[] userName;
    public byte[] password;
    public byte[][] textChunks;
    
    public Command okCommand = new Command("OK", Command.OK, 1);
    public Command sendCommand = new Command("Senden", Command.OK, 1);
    public Command cancelCommand = new Command("Abbrechen", Command.BACK, 2);
    
    /**
     * The save record holds recordCount slots of recordSize bytes; each slot has 2 header bytes,
     * an 8-byte big-endian timestamp at offsets 2 to 9, then the game state from offset 10.
     */
    public int recordSize;
    public int recordCount;
    
    /**
     * Scratch arrays, allocated on first use, that restoreLatestSlot sorts so the newest slot
     * comes first.
     */
    long[] recordKeys;
    byte[] recordOrder;
    
    /**
     * Indexed by the first byte of a server response; 0 is success and positive values pick a
     * message.
     */
    public String[] serverErrors = new String[] {
    "OK",
    "unbekannter User",
    "Falsches Passwort oder bereits vergebener Benutzername. Bitte versuchen Sie es erneut.",
    "Dieses Abenteuer hast du schon bestanden."
    };
    
    public final String serverUrl = "http://game.example/dsaServer";
    /**
     * The whole request payload is appended after this prefix as uppercase hex digits.
     */
    public final String serverUrlQuery = serverUrl+"?x=";
    
    public GameMidlet()
    {
    }
    
    public final void startApp() 
    {
        System.gc();
        // Guard so that resuming after pauseApp does not create a second GameCore or start a
        // second game thread.
        if (display == null)
        {
            game = new GameCore(this);
            strings = game.strings;
            display = Display.getDisplay(this);
            display.setCurrent(game);
            
            System.gc();
            
            new Thread(game).start();
        }
    }
    
    public final void pauseApp() 
    {
        notifyPaused();
    }
    
    public final void destroyApp(boolean unconditional)
    {
        game = null;
        System.gc();
        // The empty block cannot be entered until any saveRecord, loadRecord or clearSaves holding
        // lock has finished, so the store is not left half written when notifyDestroyed runs.
        synchronized (lock)
        {
        }
        Thread.yield();
        
        notifyDestroyed();
    }
    
    /**
     * Blocks the calling thread until a command arrives, so it must run on the game thread and not
     * on the UI thread that delivers commandAction. Send is accepted only once both fields contain
     * at least one encodable character; Cancel leaves the loop at once. Returns true only for
     * Send.
     */
    boolean showLoginForm(String title)
    {
        Form form = new Form(title);
        TextField fieldName = new TextField("Username", "", 12, TextField.EMAILADDR);
        TextField fieldPass = new TextField("Passwort", "", 12, TextField.PASSWORD | TextField.EMAILADDR);
        form.append(fieldName);
        form.append(fieldPass);
        
        form.setCommandListener(this);
        form.addCommand(sendCommand);
        form.addCommand(cancelCommand);
        
        display.setCurrent(form);
        
        boolean send;
        do
        {
            userName = null;
            password = null;
            
            System.gc();
            
            waitForCommand();
            send = (lastCommand == sendCommand);
            
            // Encoding happens after Cancel too, but the break below skips the shiftUp step, so
            // only a sent login is shifted.
            userName = encodeText(fieldName.getString());
            password = encodeText(fieldPass.getString());
            if (!send) break;
        }
        while (userName == null || password == null);
        
        if (send)
        {
            for (int i = 0; i < userName.length; i++) userName[i] = game.shiftUp(userName[i]);
            for (int i = 0; i < password.length; i++) password[i] = game.shiftUp(password[i]);
        }
        
        display.setCurrent(game);
        
        return send;
    }
    
    /**
     * Synchronized because wait needs the monitor that commandAction notifies on; an interruption
     * is swallowed and the method simply returns.
     */
    public final synchronized void waitForCommand() 
    {
        try
        {
            wait();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Replaces the whole store: it deletes the old store first, so data becomes the only record
     * and loadRecord finds it first. Returns false after showing the exception text if opening or
     * adding fails.
     */
    boolean saveRecord(String name, byte[] data)
    {
        boolean success = true;
        synchronized (lock)
        {
            deleteRecords(name);
            RecordStore store = null;
            try
            {
                store = RecordStore.openRecordStore(name, true);
                store.addRecord(data, 0, data.length);
            }
            catch (Exception e)
            {
                showError(e.toString());
                success = false;
            }
            // Closed in its own try because store is still null when the open failed.
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
        return success;
    }
    
    /**
     * Returns the first enumerated record, or null when the store does not exist or is empty,
     * since both cases throw and the exception is swallowed.
     */
    byte[] loadRecord(String name)
    {
        byte[] data = null;
        synchronized (lock)
        {
            RecordStore store = null;
            RecordEnumeration e = null;
            try
            {
                store = RecordStore.openRecordStore(name, false);
                e = store.enumerateRecords(null, null, false);
                data = store.getRecord(e.nextRecordId());
            }
            catch (Exception ee)
            {
            }
            
            if (e != null) e.destroy();                        
            try
            {
                store.closeRecordStore();
            }
            catch (Exception e1)
            {
            }
        }
        
        return data;
    }
    
    /**
     * Deletes each record and then the store itself; a missing store makes the open throw and
     * nothing happens. It takes no lock of its own, so the callers saveRecord and clearSaves hold
     * lock.
     */
    public final void deleteRecords(String name)
    {
        RecordStore store = null;
        RecordEnumeration e = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement())
            {
                store.deleteRecord(e.nextRecordId());
            }
            e.destroy();
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e2)
        {
        }
    }
    
    /**
     * Makes two passes: it counts the characters that game.charCode maps to a non-negative code,
     * then copies those codes in order. If two of five characters map, the result has two bytes.
     * Returns null instead of an empty array when nothing maps, which the prompt loops test for.
     */
    public byte[] encodeText(String s)
    {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (game.charCode(s.charAt(i)) >= 0) n++;
        }
        
        if (n > 0)
        {
            byte[] data = new byte[n];
            for (int i = 0, j = 0; i < s.length(); i++)
            {
                byte code = (byte)game.charCode(s.charAt(i));
                if (code >= 0) data[j++] = code;
            }
            
            return data;
        }
        
        return null;
    }
    
    /**
     * Uses the same handshake as showLoginForm with a single text box. It repeats while OK is
     * pressed without an encodable character and returns null on Cancel; the bytes are not
     * shifted.
     */
    byte[] askName()
    {
        TextBox box = new TextBox("Name", "", 12, TextField.EMAILADDR);
        box.setCommandListener(this);
        box.addCommand(okCommand);
        box.addCommand(cancelCommand);
        
        display.setCurrent(box);
        
        boolean send = false;
        byte[] name = null;
        do
        {
            waitForCommand();
            send = (lastCommand == okCommand);
            name = encodeText(box.getString());
        }
        while (send && name == null);
        
        display.setCurrent(game);
        
        return send ? name : null;
    }
    
    public final void clearSaves()
    {
        synchronized (lock)
        {
            deleteRecords(saveGameName);
            deleteRecords(autoSaveName);
        }
    }
    
    /**
     * initLevel runs before loadState fills the state from offset 0; returns false and leaves the
     * game untouched when no autosave exists.
     */
    boolean loadAutosave() throws Exception
    {
        byte[] autosave = loadRecord(autoSaveName);
        if (autosave != null)
        {
            game.initLevel();
            game.loadState(autosave, 0, false);
            return true;
        }
        return false;
    }
    
    /**
     * Copies the current autosave into the slot and stamps it with the time. It needs an existing
     * autosave, and the copied tail must fit in recordSize minus 10. A missing save record starts
     * as a zero-filled array, so unwritten slots keep timestamp 0.
     */
    public final void writeSlot(int slot)
    {
        byte[] records = loadRecord(saveGameName);
        if (records == null) records = new byte[recordCount * recordSize];
        
        byte[] src = loadRecord(autoSaveName);
        
        long ms = System.currentTimeMillis();
        // The copied body starts 15 bytes past the start plus the length byte at offset 10, so
        // src[10] = 4 gives srcIndex 19, and autosave bytes from 19 land at slot offset 10.
        int srcIndex = 10 + src[10] + 2 + 3;
        int srcLen = src.length - srcIndex;
        
        int offset = slot * recordSize;
        System.arraycopy(src, 0, records, offset, 2);
        // Writes the low byte at offset+9 and moves down to offset+2, giving the big-endian order
        // that restoreLatestSlot reads back.
        for (int i = 0; i < 8; i++)
        {
            records[offset + 9 - i] = (byte)ms;
            ms >>= 8;
        }
        System.arraycopy(src, srcIndex, records, offset + 10, srcLen);
        
        saveRecord(saveGameName, records);
        
        records = null;
        System.gc();
    }
    
    /**
     * Reads each slot's timestamp, sorts the slot numbers newest first, and lets the player pick
     * from that order in game.runMenu. The chosen position is mapped back through recordOrder to
     * the real slot offset. Any exception, a negative choice or an empty slot gives false.
     */
    boolean restoreLatestSlot()
    {
        try
        {
            if (recordKeys == null)
            {
                recordKeys = new long[recordCount];
            }
            if (recordOrder == null)
            {
                recordOrder = new byte[recordCount];
            }
            
            byte[] records = loadRecord(saveGameName);
            if (records == null) records = new byte[recordCount * recordSize];
            
            int offset = 0;
            for (int i = 0; i < recordCount; i++)
            {
                long key = 0;
                for (int k = 2; k < 10; k++)
                {
                    key = (key << 8) | (records[offset + k] & 0xff);
                }
                recordOrder[i] = (byte)i;
                recordKeys[i] = key;
                offset += recordSize;
            }
            
            // Selection sort in descending order that moves keys and slot numbers together: keys
            // {5, 9, 0} become {9, 5, 0} with order {1, 0, 2}.
            for (int i = 0; i < recordCount; i++)
            {
                int max = i;
                for (int k = i + 1; k < recordCount; k++)
                {
                    if (recordKeys[k] > recordKeys[max])
                    {
                        max = k;
                    }
                }
                if (max != i)
                {
                    byte bt = recordOrder[i];
                    recordOrder[i] = recordOrder[max];
                    recordOrder[max] = bt;
                    long l = recordKeys[i];
                    recordKeys[i] = recordKeys[max];
                    recordKeys[max] = l;
                }
            }
            
            int slot = game.runMenu(15, -1, recordCount, true);
            // A key of 0 marks a slot that writeSlot never filled.
            if (slot >= 0 && recordKeys[slot] > 0)
            {
                game.loadState(records, recordOrder[slot] * recordSize, true);
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    /**
     * Gives the start offset of page sub inside its chunk: the end offset of page sub-1, reset to
     * 0 when sub is listed in pageEntries as the first page of a chunk. sub 0 or below starts at
     * 0.
     */
    public int getPageEntry(int kind, int sub)
    {
        if (sub <= 0)
        {
            return 0;
        }
        
        int offset = sub > 0 ? pageOffsets[kind][sub - 1] : 0;
        for (int i = 0; i < pageEntries[kind].length; i++)
        {
            if (pageEntries[kind][i] == sub) offset = 0;
        }
        return offset;
    }
    
    /**
     * Loads page sub of the given kind into pageData[kind] and records its length; pageData[kind]
     * must already be large enough. Text is copied from textChunks in memory, and other kinds are
     * read from "/" + resourceKinds[kind] + index + ".dat" after skipping to the start. Returns
     * false on a read error or an empty page.
     */
    boolean loadPage(int kind, int sub)
    {
        System.gc();
        
        int start = getPageEntry(kind, sub);
        
        // index of the last entry not above sub
        int index;
        // With pageEntries[kind] = {0, 10} and sub = 12, the loop stops at 2 and index becomes 1;
        // sub 10 also gives 1, with start 0.
        for (index = 0; index < pageEntries[kind].length && sub >= pageEntries[kind][index]; index++)
        {
        }
        index--;
        
        if (kind == 0)
        {
            loadedLengths[kind] = pageOffsets[kind][sub] - start;
            System.arraycopy(textChunks[index], start, pageData[kind], 0, loadedLengths[kind]);
        }
        else
        {
            DataInputStream data = null;
            
            String name = resourceKinds[kind] + index;
            String path = "/" + name + ".dat";
            
            InputStream is = this.getClass().getResourceAsStream(path);
            if (is == null)
            {
                // showError blocks until a command arrives before the program is shut down.
                showError(name + " konnte nicht geöffnet werden. Programm wird beendet.");
                destroyApp(false);
            }
            else
            {
                data = new DataInputStream(is);
            }
            
            try
            {
                data.skipBytes(start);
                
                loadedLengths[kind] = pageOffsets[kind][sub] - start;
                data.readFully(pageData[kind], 0, loadedLengths[kind]);
                
                data.close();
                data = null;
            }
            catch (Exception e)
            {
                return false;
            }
            System.gc();
        }
        
        return loadedLengths[kind] != 0;
    }
    /**
     * Filled by uploadGame and downloadGame, and read by sendRequest.
     */
    StringBuffer requestUrl;

    /**
     * Writes the low digits*4 bits of v as uppercase hex, most significant nibble first, and drops
     * higher bits: digits 2 and v = -1 give "FF", digits 4 and v = 300 give "012C".
     */
    public final void appendHex(int digits, int v)
    {
        for (int i = digits - 1; i >= 0; i--)
        {
            int nibble = (v >> (4 * i)) & 0x0f;
            if (nibble < 10)
            {
                requestUrl.append((char) ('0' + nibble));
            }
            else
            {
                requestUrl.append((char) ('A' + nibble - 10));
            }
        }
    }

    /**
     * Writes a one-byte hex length and then each byte, so {1, 2} becomes "020102"; lengths above
     * 255 wrap.
     */
    public final void appendBytesHex(byte[] data)
    {
        appendHex(2, data.length);
        for (int i = 0; i < data.length; i++)
        {
            appendHex(2, data[i]);
        }
    }

    /**
     * Sends requestUrl as a GET and reads only the first response byte. 0 means success, a
     * positive code shows its table message or a generic one, and end of stream (-1) or an
     * exception returns false.
     */
    public boolean sendRequest()
    {
        HttpConnection connection = null;
        InputStream in = null;
        int result = -1;
        try
        {
            connection = (HttpConnection)Connector.open(requestUrl.toString());
            connection.setRequestMethod(HttpConnection.GET);
            in = connection.openInputStream();
            Thread.yield();

            result = in.read();
            if (result > 0)
            {
                if (result < serverErrors.length)
                {
                    showError(serverErrors[result]);
                }
                else
                {
                    showError("unbekannter Fehler: " + result);
                }
            }
        }
        catch (Exception e)
        {
            showError(e.toString());
        }

        // Each close has its own try because either object can still be null when the open failed.
        try
        {
            in.close();
        }
        catch (Exception ee)
        {
        }
        try
        {
            connection.close();
        }
        catch (Exception ee)
        {
        }
        
        return result == 0;
    }
    
    /**
     * Logs in, then sends a run of requests, each a command byte followed by the length-prefixed
     * user name. Command 0 carries the password and hero data, commands 4 to 6 carry data[4] in
     * windows of 20, and command 7 carries data[5]. The first failed request ends the upload with
     * false, and progress is drawn out of 5.
     */
    public boolean uploadGame(byte[][] data)
    {
        if (!showLoginForm("Held speichern"))
        {
            return false;
        }
        
        game.clearScreen();
        game.showTitle(strings[114]);

        requestUrl = new StringBuffer(serverUrlQuery);
        appendHex(2, 0);
        appendBytesHex(userName);
        appendBytesHex(password);
        appendHex(2, 2);

        // A width byte comes before each scalar: 1 before classIndex, and 2 before the four hex
        // digits of experience and freePoints, which keep only their low 16 bits.
        appendHex(2, 8);
        appendHex(2, 1);
        appendBytesHex(data[0]);
        appendHex(2, 1);
        appendHex(2, game.classIndex);
        appendBytesHex(data[1]);
        appendHex(2, 2);
        appendHex(4, game.experience);
        appendHex(2, 2);
        appendHex(4, game.freePoints);
        
        if (!sendRequest())
        {
            return false;
        }
        game.drawProgress(1, 1, 5);
        
        // data[4] is split into windows of 20 entries (indices 0 to 19, 20 to 39, 40 to 59), and
        // only nonzero entries are sent, as absolute index and value pairs.
        int n = data[4].length;
        for (int i = 0; i < 3; i++)
        {
            int index = 20 * i;
            
            requestUrl = new StringBuffer(serverUrlQuery);
            appendHex(2, 4 + i);
            appendBytesHex(userName);

            int count = 0;
            
            for (int k = 0; k < Math.min(20, n - index); k++)
            {
                if (data[4][index + k] != 0) count++;
            }
            
            // Count of the bytes that follow, two per pair: if entries 23 and 27 are nonzero,
            // window 1 sends "04", then 17 (hex for 23) with its value, then 1B with its value.
            appendHex(2, count * 2);

            for (int k = 0; k < Math.min(20, n - index); k++)
            {
                if (data[4][index + k] != 0)
                {
                    appendHex(2, index + k);
                    appendHex(2, data[4][index + k]);
                }
            }
            
            if (!sendRequest())
            {
                return false;
            }
            game.drawProgress(1, 1 + i, 5);
        }

        requestUrl = new StringBuffer(serverUrlQuery);
        appendHex(2, 7);
        appendBytesHex(userName);
        int count = 0;
        // Only the first 20 entries of data[5] are scanned, and negative entries are skipped;
        // downloadGame stores the received values from index 0.
        for (int k = 0; k < 20; k++)
        {
            if (data[5][k] >= 0) count++;
        }

        appendHex(2, count);
        for (int k = 0; k < 20; k++)
        {
            if (data[5][k] >= 0)
            {
                appendHex(2, data[5][k]);
            }
        }

        if (!sendRequest())
        {
            return false;
        }

        game.drawProgress(1, 5, 5);
        return true;
    }

    /**
     * Logs in, sends command 1 and, on a zero first byte, reads the hero back in the order
     * uploadGame sent it, using read() to skip the width bytes. stateTables[0] is reallocated to
     * the received length, while stateTables[1] is filled to its existing length. Any exception
     * shows its text and makes the result false, and the canvas is shown again in every case.
     */
    boolean downloadGame()
    {
        if (!showLoginForm("Held laden"))
        {
            return false;
        }
        
        HttpConnection connection = null;
        DataInputStream in = null;
        int result = -1;
        try
        {
            game.clearScreen();
            game.showTitle(strings[115]);
            
            requestUrl = new StringBuffer(serverUrlQuery);

            appendHex(2, 1);
            appendBytesHex(userName);
            appendBytesHex(password);
            appendHex(2, 2);

            appendHex(2, 8);
            appendHex(2, 1);
            
            connection = (HttpConnection)Connector.open(requestUrl.toString());
            connection.setRequestMethod(HttpConnection.GET);
            in = new DataInputStream(connection.openInputStream());
            Thread.yield();
            
            result = in.readByte();
            if (result == 0)
            {
                game.initLevel();
                game.stateTables[0] = new byte[in.read()];
                in.readFully(game.stateTables[0]);
                in.read();

                game.classIndex = in.readByte();

                in.read();
                in.readFully(game.stateTables[1]);
                in.read();
                game.experience = in.readShort();
                in.read();
                game.freePoints = in.readShort();

                game.drawProgress(1, 1, 5);
                
                for (int i = 0; i < 3; i++)
                {
                    // n counts bytes, so n/2 index and value pairs follow, matching the count*2
                    // sent by uploadGame.
                    int n = in.readUnsignedByte();
                    for (int k = 0; k < n / 2; k++)
                    {
                        int index = in.readUnsignedByte();
                        game.stateTables[4][index] = in.readByte();
                    }
                    
                    game.drawProgress(1, 1 + i, 5);
                }
                
                int n = in.readUnsignedByte();
                for (int i = 0; i < n; i++)
                {
                    game.stateTables[5][i] = in.readByte();
                }
                
                game.drawProgress(1, 5, 5);
            }
            else
            {
                if (result > 0 && result < serverErrors.length)
                {
                    showError(serverErrors[result]);
                }
                else
                {
                    showError("unbekannter Fehler: " + result);
                }
            }
        }
        catch (Exception e)
        {
            showError(e.toString());
            result = -1;
        }

        try
        {
            in.close();
        }
        catch (Exception ee)
        {
        }
        try
        {
            connection.close();
        }
        catch (Exception ee)
        {
        }
        
        display.setCurrent(game);
        return result == 0;
    }

    /**
     * Shows an alert with no timeout over the game canvas, then blocks the caller in
     * waitForCommand until commandAction next notifies.
     */
    public final void showError(String text)
    {
        Alert alert = new Alert("Fehler", text, null, null);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert, game);
        waitForCommand();
    }
    Command lastCommand;
    
    /**
     * Runs on the UI thread and shares the monitor with waitForCommand. It stores the command
     * before notify so the woken thread reads the right one; if no thread is waiting, the
     * notification is lost.
     */
    public final synchronized void commandAction(Command c, Displayable d)
    {
        lastCommand = c;
        notify();
    }
}
