/*
 * Round-trips four kinds of request payload through S2CSerializer, first as JSON and then as XML,
 * and checks that each decoded request matches what was sent. Each stage builds a serializer over
 * request id 35 and one payload: a single User, an array of two Users, a boxed int, and a String
 * array. It prints the serialized text, decodes it with the matching static deserialize method,
 * and compares the fields. The first mismatch prints to standard error and returns, which skips
 * the later stages for that format, but main still runs the next format.
 */
package com.mirafen.examples;

import com.mirafen.entities.BaseEntity;
import com.mirafen.entities.User;
import com.mirafen.serialize.S2CRequestBaseEntity;
import com.mirafen.serialize.S2CRequestListBaseEntity;
import com.mirafen.serialize.S2CRequestListObj;
import com.mirafen.serialize.S2CRequestObj;
import com.mirafen.serialize.S2CSerializer;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.SerialFormat;

public class SerializationS2CRequest {

    public static void main(String[] args) {
        // AppConfig is set up from the JVM working directory before either test pass runs.
        AppConfig.get().initialize(System.getProperty("user.dir"));
        doTest(SerialFormat.JSON);
        doTest(SerialFormat.XML);
    }
    
    private static void doTest(SerialFormat format) {
        System.out.println("========== STARTING TEST WITH " + format + " ======== ");
        // BaseEntity tests
        S2CSerializer ser = null;
        String result = "";
        S2CRequestBaseEntity<User> cfrTest;
        // The same id 35 is reused for all four payloads, so every decoded request must report 35.
        int id = 35;
        
        User test = new User();
        test.setEmail("user1@mail.example");
        test.setId(10);

        // Paired with serializeBaseEntity below, whose text is decoded by
        // deserializeReqBaseEntity.
        ser = new S2CSerializer(format, id, test);        
        result = ser.serializeBaseEntity();
        System.out.println(result);
        
        // User.class names the concrete entity type to rebuild. The check compares only the
        // request id and the user id 10, not the email.
        cfrTest = S2CSerializer.deserializeReqBaseEntity(result, format, User.class);
        if (cfrTest == null || id != cfrTest.getId() || test.getId() != cfrTest.getData().getId()) {
            System.err.println("FAILED BaseEntity");
            return;
        }
        System.out.println(cfrTest);
        
        // BaseEntity[] tests
        S2CRequestListBaseEntity<User> cfrTestList;
        
        User test2 = new User();
        test2.setId(11);
        test2.setEmail("user2@mail.example");
        test2.setNickName("pippo");

        // The array is typed BaseEntity[] and holds test (id 10) and then test2 (id 11); the check
        // expects them back in that order.
        ser = new S2CSerializer(format, id, new BaseEntity[]{test, test2});
        result = ser.serializeBaseEntityList();
        System.out.println(result);
        
        cfrTestList = S2CSerializer.deserializeReqBaseEntityList(result, format, User.class);
        
        // The null and length checks come first so that indexing [0] and [1] cannot fail. Email
        // and nickname are compared ignoring case, and only for test2.
        if (cfrTestList == null || 
                id != cfrTestList.getId() || 
                cfrTestList.getData() == null ||
                cfrTestList.getData().length != 2 ||
                test.getId() != cfrTestList.getData()[0].getId() ||
                test2.getId() != cfrTestList.getData()[1].getId() ||
                !test2.getEmail().equalsIgnoreCase(cfrTestList.getData()[1].getEmail()) ||
                !test2.getNickName().equalsIgnoreCase(cfrTestList.getData()[1].getNickName())) {
            System.err.println("FAILED List BaseEntity");
            return;
        }
        System.out.println(cfrTestList);

        // Object test
        S2CRequestObj<Object> cfrTestObj;
        int testObj = 24;
        // The int 24 is autoboxed to Integer and becomes the payload for serializeObj.
        ser = new S2CSerializer(format, id, testObj);
        result = ser.serializeObj();
        System.out.println(result);
        
        cfrTestObj = S2CSerializer.deserializeReqObj(result, format);
        if (cfrTestObj == null || 
                id != cfrTestObj.getId() || 
                testObj != Integer.parseInt(cfrTestObj.getData().toString())) {
            System.err.println("FAILED Object");
            return;
        }
        System.out.println(cfrTestObj);

        // Object[] test
        S2CRequestListObj<String> cfrTestListObj;
        // Both strings are checked by position after the round trip, ignoring case.
        String[] objs = new String[]{"ciccio", "pippo"};
        ser = new S2CSerializer(format, id, objs);
        result = ser.serializeListObj();
        System.out.println(result);
        
        // Unlike the entity cases, no element class is passed here.
        cfrTestListObj = S2CSerializer.deserializeReqObjList(result, format);
        
        if (cfrTestListObj == null || 
                id != cfrTestListObj.getId() || 
                cfrTestListObj.getData() == null ||
                cfrTestListObj.getData().length != 2 ||
                !objs[0].equalsIgnoreCase(cfrTestListObj.getData()[0]) ||
                !objs[1].equalsIgnoreCase(cfrTestListObj.getData()[1])) {
            System.err.println("FAILED List Object");
            return;
        }
        System.out.println(cfrTestListObj);
        // Reached only when all four stages pass for this format.
        System.out.println("========== SUCCESSFULL END OF TEST WITH " + format + " ======== ");
    }
}
