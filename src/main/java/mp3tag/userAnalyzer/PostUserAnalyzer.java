/*
 * Collects a snapshot of the client's environment and usage settings into one JSON object and
 * posts it to a remote analyze endpoint in a single static call.
 */
package mp3tag.userAnalyzer;

import java.awt.Dimension;
import java.awt.Toolkit;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PostUserAnalyzer extends AbstractMacAnalyzer{
    private static final Logger logger = Logger.getLogger(PostUserAnalyzer.class);

    public static void sendUserData() throws Exception{

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final JSONObject params = new JSONObject();
        params.put("user", getMacAddress());
        params.put("os", System.getProperty("os.name"));
        // Width and height are doubles, so a 1920 by 1080 screen is sent as "1920.0x1080.0".
        params.put("res", screenSize.getWidth()+ "x"+ screenSize.getHeight());
        params.put("language", propertyHandler.getProperty("Language"));
        params.put("version", Main.VERSION_NUMBER);
        // When no user is present, the id comes from the empty placeholder user rather than
        // failing.
        params.put("user_id", UserController.getInstance().getUserData().orElse(UserData.EmptyUser()).getId());
        params.put("count", PropertyFileHandler.getInstance().getProperty("startCounter", "0"));
        params.put("errorReportStatus", PropertyFileHandler.getInstance().getProperty("sendErrorData"));

        // The architecture lookups are wrapped so that a failure here is logged and the other
        // fields are still sent.
        try{
            params.put("jdkBit", System.getProperty("sun.arch.data.model"));
            params.put("osBit", System.getProperty("os.arch"));
        }catch (Exception ex){
            logger.error("Erorr in user analyze", ex);
        }


        final PostHandler postHandler = new PostHandler("https://www.apihost.example/app/api/v1/user/analyze");
        // Any exception from the post reaches the caller through the throws clause.
        postHandler.sendJSONPost(params);
    }
}
