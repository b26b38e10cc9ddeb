/*
 * Pairs a ConnectionProfilesExchange with the file it was read from or written to. After a save
 * that avoided overwriting, that file has a timestamped name that differs from the requested path.
 */
package de.jensd.mqttfx.exchange;

import java.io.File;

public class ConnectionProfilesExchangeResult {

    private ConnectionProfilesExchange connectionProfileExchange;
    private File exchangeFile;

    /**
     * The no-argument constructor and the setters let the holder be filled one field at a time.
     */
    public ConnectionProfilesExchangeResult() {
    }

    public ConnectionProfilesExchangeResult(ConnectionProfilesExchange connectionProfileExchange, File exchangeFile) {
        this.connectionProfileExchange = connectionProfileExchange;
        this.exchangeFile = exchangeFile;
    }

    public ConnectionProfilesExchange getConnectionProfileExchange() {
        return connectionProfileExchange;
    }

    public void setConnectionProfileExchange(ConnectionProfilesExchange connectionProfileExchange) {
        this.connectionProfileExchange = connectionProfileExchange;
    }

    public File getExchangeFile() {
        return exchangeFile;
    }

    public void setExchangeFile(File exchangeFile) {
        this.exchangeFile = exchangeFile;
    }

}
