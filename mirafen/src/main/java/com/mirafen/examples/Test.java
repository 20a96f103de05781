/*
 * Runs the web-service wrappers in sequence against a live configuration. It logs in, prints the
 * default properties, saves a new snippet with two properties, fetches that snippet by its new id,
 * and then deletes two tags from it. Each step depends on an earlier one: the logged-in user
 * supplies the creator and target group ids, and the id returned by the save drives both the
 * lookup and the tag deletion.
 */
package com.mirafen.examples;

import com.mirafen.entities.DefaultProperty;
import com.mirafen.entities.Snippet;
import com.mirafen.entities.SnippetProperty;
import com.mirafen.entities.User;
import com.mirafen.utils.AppConfig;
import com.mirafen.wsframework.PropertiesWS;
import com.mirafen.wsframework.SnippetsWS;
import com.mirafen.wsframework.UserWS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Test {

    /**
     * Used once, in the loginUser call at the start of main.
     */
    private static String username = "admin";
    private static String password = "<password>";
    
    public static void main(String[] args) {
        // Configuration must be loaded before any web-service wrapper is created.
        AppConfig.get().initialize(System.getProperty("user.dir"));

        UserWS userRepo = new UserWS();
        // curUser is dereferenced right after this call, so loginUser must return a user for the
        // rest of main to run.
        User curUser = userRepo.loginUser(username, password);
        
        System.out.println("Current user is:"+ curUser.toString());        
        
        PropertiesWS propRepo = new PropertiesWS();
        Map<String,DefaultProperty> defaultProps = propRepo.getDefaultProperties();
        System.out.println("Default properties:");
        for(DefaultProperty prop : defaultProps.values()) {
            System.out.println(prop.toString());
        }
        
        SnippetsWS snipRepo = new SnippetsWS();
        
        Snippet toAdd = new Snippet();
        toAdd.setAvgRating(1.2F);
        toAdd.setCode("ciao code");
        // The creator and target group both come from the logged-in user, so the snippet goes into
        // that user's personal group.
        toAdd.setCreatorID(curUser.getId());
        toAdd.setDescr("My descr from Java");
        toAdd.setName("Snip name from Java");
        toAdd.setTargetGroupID(curUser.getPersonalGroupID());
        SnippetProperty prop = new SnippetProperty();
        prop.setName("OS");
        prop.setValue("win");
        SnippetProperty prop2 = new SnippetProperty();
        prop2.setName("OS2");
        prop2.setValue("win64");
        ArrayList<SnippetProperty> properties = new ArrayList<SnippetProperty>();
        properties.add(prop);
        properties.add(prop2);
        // The two properties are attached as a list, so they are saved together with the snippet.
        toAdd.setProperties(properties);
        
        // The returned id is the only link to the new snippet, and both the lookup and the tag
        // deletion below use it.
        long snipID = snipRepo.saveSnippet(toAdd);
        System.out.println("ID of added snippet:"+snipID);
        
        // findItems takes an array of ids; here the array holds only the new snippet's id.
        List<Snippet> snippets = snipRepo.findItems(new long[]{snipID});
        System.out.println("Found snippets:");
        for(Snippet s : snippets) {
            System.out.println(s.toString());
        }
        
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("Snip");
        tags.add("name");
        // The boolean result is only printed; main does not act on it.
        boolean res = snipRepo.deleteSnippetTags(snipID, tags);
        System.out.println("tags deleted: "+res);
    }
}
