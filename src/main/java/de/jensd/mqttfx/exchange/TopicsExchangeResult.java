/*
 * Pairs a TopicsExchange with the file it was loaded from or saved to. After a non-overwriting
 * save, that file is the timestamped one rather than the requested path.
 */
package de.jensd.mqttfx.exchange;

import java.io.File;

public class TopicsExchangeResult {

    private TopicsExchange topicsExchange;
    private File exchangeFile;

    /**
     * The no-argument constructor and the setters allow the holder to be filled piece by piece.
     */
    public TopicsExchangeResult() {
    }

    public TopicsExchangeResult(TopicsExchange topicsExchange, File exchangeFile) {
        this.topicsExchange = topicsExchange;
        this.exchangeFile = exchangeFile;
    }

    public TopicsExchange getTopicsExchange() {
        return topicsExchange;
    }

    public void setTopicsExchange(TopicsExchange topicsExchange) {
        this.topicsExchange = topicsExchange;
    }

    public File getExchangeFile() {
        return exchangeFile;
    }

    public void setExchangeFile(File exchangeFile) {
        this.exchangeFile = exchangeFile;
    }
    
}
