/*
 * Moves topics, clipboard messages and connection profiles between the client model and JSON
 * files, using Jackson's ObjectMapper to read and to write pretty-printed output. Topic export
 * turns a MqttFXClientModel into a TopicsExchange through mqttFXClientModel2topicsExchange,
 * empties the sections not requested, then writes the file. Import reads a TopicsExchange back,
 * and the three converter methods turn its entries into the client's Topic, String and Message
 * values. Connection profiles follow the same save and load pattern with
 * ConnectionProfilesExchange. Both save methods avoid overwriting an existing file in the same
 * way, and each read or write returns a result object holding the file actually used.
 */
package de.jensd.mqttfx.exchange;

import com.google.common.base.Preconditions;

import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;
import de.jensd.mqttfx.model.MqttFXClientModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class AppDataExchangeUtil {

    public static final String JSON_FILE_SUFFIX = ".json";
    /**
     * Single instance, created on the first call to get(); the constructor is private, so get() is
     * the only way to obtain it.
     */
    private static AppDataExchangeUtil me;

    private AppDataExchangeUtil() {
    }

    public static AppDataExchangeUtil get() {
        if (me == null) {
            me = new AppDataExchangeUtil();
        }
        return me;
    }

    /**
     * Reads the whole file into a TopicsExchange. A null path fails Guava's check with
     * NullPointerException and a missing file with IllegalArgumentException, both before parsing.
     * Malformed JSON surfaces as an IOException from Jackson.
     */
    public TopicsExchangeResult load(Path pathToImportFile) throws IOException {
        Preconditions.checkNotNull(pathToImportFile, "Given path to ImportFile must not be null");
        Preconditions.checkArgument(pathToImportFile.toFile().exists(), "Given import file does not exist");

        ObjectMapper mapper = new ObjectMapper();

        TopicsExchange exchange = mapper.readValue(pathToImportFile.toFile(), TopicsExchange.class);

        return new TopicsExchangeResult(exchange, pathToImportFile.toFile());
    }

    public TopicsExchangeResult save(MqttFXClientModel mqttFXClientModel, boolean includePublishTopics, boolean includeSubscribeTopics, boolean includeClipboardMessages, Path exportPath, boolean overwriteIfExists) throws IOException {
        Preconditions.checkNotNull(mqttFXClientModel, "Given MqttFXClientModel must not be null");
        Preconditions.checkNotNull(exportPath, "Given exportPath must not be null");

        File exportFile = exportPath.toFile();
        // If the target exists and may not be overwritten, a timestamp goes in before the
        // extension instead. For example, /out/topics.json becomes
        // /out/topics-<dd-MM-yyyy_HH-mm-ss>.json. /out/a.txt becomes /out/a-<stamp>.txt.json,
        // because the result must end in .json.
        if (exportFile.exists() && !overwriteIfExists) {
            // append DateTime to file name
            LocalDateTime currentDateTime = LocalDateTime.now();
            String absolutePathStr = exportFile.getAbsolutePath();
            String ext = ".".concat(FilenameUtils.getExtension(absolutePathStr));
            String postFix = "-".concat(currentDateTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss")).concat(ext));
            // Pattern.quote keeps the dot from acting as a regex wildcard, and the $ anchor limits
            // the replacement to the trailing extension, so a match earlier in a directory name is
            // left alone.
            String newPathStr = absolutePathStr.replaceFirst(Pattern.quote(ext) + "$", postFix);
            if (!newPathStr.endsWith(JSON_FILE_SUFFIX)) {
                // must be json
                newPathStr = newPathStr.concat(JSON_FILE_SUFFIX);
            }
            exportFile = new File(newPathStr);
        } else {
            // Otherwise the file is created if absent, or its timestamp updated, before Jackson
            // writes over its contents.
            FileUtils.touch(exportFile);
        }
        // The whole model is converted first, and unwanted sections are emptied afterwards. The
        // setters treat null as "clear", so the written file still holds empty lists for those
        // sections.
        TopicsExchange exchange = mqttFXClientModel2topicsExchange(mqttFXClientModel);
        if (!includePublishTopics) {
            exchange.setPublishTopics(null);
        }
        if (!includeSubscribeTopics) {
            exchange.setSubscribeTopics(null);
        }
        if (!includeClipboardMessages) {
            exchange.setClipboardMessages(null);
        }

        ObjectMapper mapper = new ObjectMapper();
        // The result carries the file actually written, which may be the renamed one, so callers
        // should read the path from it rather than from exportPath.
        mapper.writerWithDefaultPrettyPrinter().withDefaultPrettyPrinter().writeValue(exportFile, exchange);
        return new TopicsExchangeResult(exchange, exportFile);
    }

    /**
     * Wraps one profile in a list, so single and bulk exports share the list overload's renaming
     * and the exchange's cleaning.
     */
    public ConnectionProfilesExchangeResult saveConnectionProfile(ConnectionProfile connectionProfile, Path exportPath, boolean overwriteIfExists) throws IOException {
        List<ConnectionProfile> profiles = new ArrayList<>();
        profiles.add(connectionProfile);
        
        return saveConnectionProfile(profiles, exportPath, overwriteIfExists);
    }    
    
    public ConnectionProfilesExchangeResult saveConnectionProfile(List<ConnectionProfile> connectionProfiles, Path exportPath, boolean overwriteIfExists) throws IOException {
        Preconditions.checkNotNull(connectionProfiles, "Given ConnectionProfiles must not be null");
        Preconditions.checkNotNull(exportPath, "Given exportPath must not be null");
        
        File exportFile = exportPath.toFile();
        // Same timestamp renaming as in save; see the example there.
        if (exportFile.exists() && !overwriteIfExists) {
            // append DateTime to file name
            LocalDateTime currentDateTime = LocalDateTime.now();
            String absolutePathStr = exportFile.getAbsolutePath();
            String ext = ".".concat(FilenameUtils.getExtension(absolutePathStr));
            String postFix = "-".concat(currentDateTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy_HH-mm-ss")).concat(ext));
            String newPathStr = absolutePathStr.replaceFirst(Pattern.quote(ext) + "$", postFix);
            if (!newPathStr.endsWith(JSON_FILE_SUFFIX)) {
                // must be json
                newPathStr = newPathStr.concat(JSON_FILE_SUFFIX);
            }
            exportFile = new File(newPathStr);
        } else {
            FileUtils.touch(exportFile);
        }
        
        ObjectMapper mapper = new ObjectMapper();
        ConnectionProfilesExchange exchange = new ConnectionProfilesExchange();
        // The setter stores cleaned profiles, so the written file and the returned exchange hold
        // profiles without recent topics or messages and with newly generated client ids.
        exchange.setConnectionProfiles(connectionProfiles);
        mapper.writerWithDefaultPrettyPrinter().withDefaultPrettyPrinter().writeValue(exportFile, exchange);
        return new ConnectionProfilesExchangeResult(exchange, exportFile);
    }
    
    /**
     * Mirrors load for profile files, with the same existence check and exceptions.
     */
    public ConnectionProfilesExchangeResult loadConnectionProfile(Path pathToImportFile) throws IOException {
        Preconditions.checkNotNull(pathToImportFile, "Given path to ImportFile must not be null");
        Preconditions.checkArgument(pathToImportFile.toFile().exists(), "Given import file does not exist");

        ObjectMapper mapper = new ObjectMapper();
        ConnectionProfilesExchange exchange = mapper.readValue(pathToImportFile.toFile(), ConnectionProfilesExchange.class);
        return new ConnectionProfilesExchangeResult(exchange, pathToImportFile.toFile());
    }
    
    /**
     * Builds new lists from the model's recent publish topics (plain names), its recent subscribed
     * topics (name and color) and its predefined messages. Each message's topic is reduced to its
     * name, and its payload to a string.
     */
    public TopicsExchange mqttFXClientModel2topicsExchange(MqttFXClientModel mqttFXClientModel) {
        TopicsExchange exchange = new TopicsExchange();
        List<PublishTopic> publishTopics = new ArrayList<>();
        List<SubscribeTopic> subscribeTopics = new ArrayList<>();
        List<ClipboardMessage> clipboardMessages = new ArrayList<>();

        mqttFXClientModel.getRecentPublishTopics().forEach((t) -> {
            publishTopics.add(new PublishTopic(t));
        });
        mqttFXClientModel.getRecentSubscribedTopics().forEach((t) -> {
            subscribeTopics.add(new SubscribeTopic(t.getName(), t.getColor()));
        });
        mqttFXClientModel.getPreDefinedMessages().forEach((m) -> {
            clipboardMessages.add(new ClipboardMessage(m.getName(), 
                    new PublishTopic(m.getTopic().getName()), 
                    m.getPayloadAsString(), 
                    m.isRetained(), 
                    m.getQos()));
        });

        exchange.setPublishTopics(publishTopics);
        exchange.setSubscribeTopics(subscribeTopics);
        exchange.setClipboardMessages(clipboardMessages);

        return exchange;
    }

    /**
     * Inverse mappings used on import: a subscribe topic keeps its color, while a publish topic
     * becomes a bare name.
     */
    public Topic subscribeTopicToTopic(SubscribeTopic subscribeTopic) {
        return new Topic(subscribeTopic.getName(), subscribeTopic.getColor());
    }

    public String publishTopicToTopic(PublishTopic publishTopic) {
        return publishTopic.getName();
    }

    /**
     * Each import gets a new random id, so importing the same clipboard message twice yields
     * distinct messages.
     */
    public Message clipboardMessageToMessage(ClipboardMessage clipboardMessage) {
        Message message = new Message();
        message.setId(UUID.randomUUID().toString());
        message.setName(clipboardMessage.getName());
        // Only the topic name is carried over; no color is set on this Topic.
        message.setTopic(new Topic(clipboardMessage.getTopic().getName()));
        message.setRetained(clipboardMessage.isRetained());
        message.setQos(clipboardMessage.getQos());
        // The exported payload string is turned back into bytes using UTF-8.
        message.setPayload(clipboardMessage.getPayload().getBytes(Charset.forName("UTF-8")));
        return message;
    }

    /**
     * Opens a save dialog that starts in initialPath, which must not be null because toFile is
     * called on it. If a file is picked, writes into it a sample TopicsExchange with two entries
     * of each kind. If the dialog is cancelled, nothing is written and null is returned.
     */
    public File createExchangeTemplate(String chooserTitle, Window ownerWindow, Path initialPath) throws IOException {

        FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());
        
        File choosenFile = chooser.showSaveDialog(ownerWindow);
        if (choosenFile != null) {

            TopicsExchange template = new TopicsExchange();
            PublishTopic publishTopic1 = new PublishTopic("demo/publish/topic");
            PublishTopic publishTopic2 = new PublishTopic("another/demo/publish/topic");
            SubscribeTopic subscribeTopic1 = new SubscribeTopic("demo/subscribe/topic", "#ff0000");
            SubscribeTopic subscribeTopic2 = new SubscribeTopic("another/demo/subscribe/topic", "#00ff00");
            ClipboardMessage clipboardMessage1 = new ClipboardMessage("Demo Message", publishTopic1, "demo payload", true, 0);
            ClipboardMessage clipboardMessage2 = new ClipboardMessage("Another Demo Message", publishTopic2, "demo payload", true, 0);

            // The getters create the lists on first use, so adding to them directly works on a new
            // TopicsExchange.
            template.getPublishTopics().add(publishTopic1);
            template.getPublishTopics().add(publishTopic2);
            template.getSubscribeTopics().add(subscribeTopic1);
            template.getSubscribeTopics().add(subscribeTopic2);
            template.getClipboardMessages().add(clipboardMessage1);
            template.getClipboardMessages().add(clipboardMessage2);

            ObjectMapper mapper = new ObjectMapper();
            mapper.writerWithDefaultPrettyPrinter().withDefaultPrettyPrinter().writeValue(choosenFile, template);
        }
        return choosenFile;
    }
}
