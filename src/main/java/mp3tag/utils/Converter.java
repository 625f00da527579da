/*
 * Converts between tag values and filenames in both directions. id3WrapperToFilenameConverter
 * fills a Velocity context from the wrapper's getters and renders a format such as "$artist -
 * $title" as an inline template. filenameToID3WrapperConverter reverses this: it turns each $name
 * in the format into a capture group, reads the values from the filename, and keys them by bean
 * property. Both methods share the two name-to-property maps. Properties held on the ID3v2 tag are
 * kept in a separate map.
 */
package mp3tag.utils;

import com.mpatric.mp3agic.ID3Wrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;

public class Converter {
    private static final Logger logger = Logger.getLogger(Converter.class);

    /**
     * Prepended to property paths that belong to the nested ID3v2 tag rather than to the wrapper
     * itself.
     */
    public static final String ID3V2_TAG_PREFIX = "id3v2Tag.";

    /**
     * Maps a template variable name to the bean property read through PropertyUtils. Both "song"
     * and "title" read title, so either name works in a format.
     */
    public static final Map<String, String> velocityParameter = Map.ofEntries(
            Map.entry("artist", "artist"),
            Map.entry("title", "title"),
            Map.entry("song", "title"),
            Map.entry("album", "album"),
            Map.entry("tracknr", "track"),
            Map.entry("year", "year"),
            Map.entry("genre", "genreDescription"),
            Map.entry("albumArtist", "albumArtist"),
            Map.entry("comment", "comment"),
            Map.entry("composer", "composer"),
            Map.entry("copyright", "copyright"),
            Map.entry("url", "url")
    );

    /**
     * Same mapping for properties read from the wrapper's ID3v2 tag object. These are filled only
     * when that tag exists.
     */
    public static final Map<String, String> velocityParameterID3V2 = Map.ofEntries(
            Map.entry("discnr", "partOfSet"),
            Map.entry("publisher", "publisher"),
            Map.entry("originalArtist", "originalArtist"),
            Map.entry("artistUrl", "artistUrl"),
            Map.entry("commercialUrl", "commercialUrl"),
            Map.entry("copyrightUrl", "copyrightUrl"),
            Map.entry("audiofileUrl", "audiofileUrl"),
            Map.entry("encoder", "encoder"),
            Map.entry("wmpRating", "wmpRating"),
            Map.entry("itunesComment", "itunesComment")
    );

    public static String id3WrapperToFilenameConverter(ID3Wrapper id3Wrapper, String saveFormat){
        logger.info("Convert ID3Wrapper to filename "+ saveFormat);

        try{
            // Velocity is initialised on every conversion. If that throws, the method returns an
            // empty filename.
            Velocity.init();
        }catch (Exception e){
            logger.error("Error in init velocity", e);
            return "";
        }

        //create context and set values for velocity
        VelocityContext context = new VelocityContext();
        velocityParameter.forEach((key, value) -> {
            try{
                // If a getter fails, the error is logged and that variable stays unset in the
                // context. The other variables are still filled.
                context.put(key, PropertyUtils.getProperty(id3Wrapper, value));
            }catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
                logger.error("Cannot get getter for attribute "+ value, e);
            }
        });

        // The tool objects let a format format numbers, do arithmetic or call StringUtils methods,
        // for example $string.upperCase($artist).
        context.put("number", new NumberTool());
        context.put("math", new MathTool());
        context.put("string", new StringUtils());

        // a file without an ID3v2 tag has none of these values
        if (id3Wrapper.getId3v2Tag() != null) {
            velocityParameterID3V2.forEach((key, value) -> {
                try{
                    context.put(key, PropertyUtils.getProperty(id3Wrapper.getId3v2Tag(), value));
                }catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e){
                    logger.error("Cannot get getter for attribute "+ value ,e);
                }
            });
        }

        //add Tracknumber with zeros
        if(id3Wrapper.getTrack() != null){
            NumberTool number = new NumberTool();
            // Pads the track to two digits, so track "7" becomes "07" and "12" stays "12".
            context.put("tracknr0", number.format("00", id3Wrapper.getTrack()));
        }

        StringWriter writer = new StringWriter();

        try{
            // Renders saveFormat as an inline template. For example, "$tracknr0 - $artist" with
            // track 3 renders as "03 - " followed by the artist. If rendering fails, the error is
            // logged and whatever was already written is returned.
            Velocity.evaluate(context, writer, "TemplateName", saveFormat);
        }catch (IOException ex){
            logger.error("Error in convert save format to filename", ex);
        }

        return writer.toString();
    }

    public static Map<String, String> filenameToID3WrapperConverter(String filename, String convertFormat, boolean ignoreId3V2Tags){
        Map<String, String> values = new HashMap<>();
        logger.info("Convert filename "+ filename + " with format "+ convertFormat +" to Map");
        // Each $name at the start or after a non-word character becomes a lazy group, so "$artist
        // - $title" turns into "(.*?) - (.*?)". Any other regex metacharacters in the format still
        // act as regex syntax.
        String pattern = convertFormat.replaceAll("\\B\\$\\w+", "(.*?)");

        Matcher filenameMatcher = Pattern.compile(pattern).matcher(filename);
        // Matching the same pattern against the format makes each group capture the placeholder
        // itself, for example group 1 = "$artist". This pairs each group number with a variable
        // name.
        Matcher formatMatcher = Pattern.compile(pattern).matcher(convertFormat);

        // If either match fails, an empty map is returned.
        if (!filenameMatcher.matches() || !formatMatcher.matches()){
            return values;
        }

        for (int i = 1; i <= formatMatcher.groupCount(); i++) {
            String key = formatMatcher.group(i).replaceFirst("\\$", "");

            if(velocityParameter.containsKey(key)){
                // Names not found in either map are skipped. Keys are bean property names, so
                // "tracknr" is stored under "track".
                values.put(velocityParameter.get(key), filenameMatcher.group(i));
            }
            if (velocityParameterID3V2.containsKey(key)){
                // ID3v2 values are keyed as, for example, "id3v2Tag.publisher", or as plain
                // "publisher" when ignoreId3V2Tags is true.
                values.put((ignoreId3V2Tags ? "" : ID3V2_TAG_PREFIX) + velocityParameterID3V2.get(key), filenameMatcher.group(i));
            }
        }
        return values;
    }
}
