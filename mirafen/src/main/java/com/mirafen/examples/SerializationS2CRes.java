/*
 * Round-trips four kinds of response payload through S2CSerializer, first as JSON and then as XML,
 * and checks that each decoded response matches the input. Each stage builds a serializer from an
 * execution time, a status code and one payload (a User, two Users, a boxed int, or a String
 * array). It prints the serialized text, decodes it with the matching static method, and compares
 * execTime, status and the data fields. A mismatch prints to standard error and returns early, so
 * later stages of that format are skipped, but main still runs the other format.
 */
package com.mirafen.examples;

import com.mirafen.entities.BaseEntity;
import com.mirafen.entities.User;
import com.mirafen.serialize.S2CResBaseEntity;
import com.mirafen.serialize.S2CResListBaseEntity;
import com.mirafen.serialize.S2CResListObj;
import com.mirafen.serialize.S2CResObj;
import com.mirafen.serialize.S2CSerializer;
import com.mirafen.utils.AppConfig;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;

public class SerializationS2CRes {

    public static void main(String[] args) {
        // Configuration is loaded from the working directory before either format is tested.
        AppConfig.get().initialize(System.getProperty("user.dir"));
        doTest(SerialFormat.JSON);
        doTest(SerialFormat.XML);
    }
    
    private static void doTest(SerialFormat format) {
        System.out.println("========== STARTING TEST WITH " + format + " ======== ");
        // BaseEntity tests
        S2CSerializer ser = null;
        String result = "";
        S2CResBaseEntity<User> cfrTest;
        // execTime is later compared with != on doubles, so the format must bring back exactly the
        // double 0.4.
        double execTime = 0.4;
        // The status sent in every stage; each check expects this same constant back.
        ErrorCodes errCode = ErrorCodes.OK;
        
        User test = new User();
        test.setEmail("user1@mail.example");
        test.setId(10);

        // Format, execution time, status and a single entity; paired with serializeBaseEntity and
        // decoded by deserializeBaseEntity.
        ser = new S2CSerializer(format, execTime, errCode, test);        
        result = ser.serializeBaseEntity();
        System.out.println(result);
        
        // User.class selects the entity type to rebuild from the Data section.
        cfrTest = S2CSerializer.deserializeBaseEntity(result, format, User.class);
        // Besides the user id 10, the decoded response must carry the same execTime and status as
        // the input.
        if (cfrTest == null || 
                execTime != cfrTest.getExecTime() || 
                cfrTest.getStatus() != errCode ||
                test.getId() != cfrTest.getData().getId()) {
            System.err.println("FAILED BaseEntity");
            return;
        }
        System.out.println(cfrTest);
        
        // BaseEntity[] tests
        S2CResListBaseEntity<User> cfrTestList;
        
        User test2 = new User();
        test2.setId(11);
        test2.setEmail("user2@mail.example");
        test2.setNickName("pippo");

        // The numeric argument 2 equals the array length, and the final argument is null;
        // afterwards only execTime, status and the two users are checked.
        ser = new S2CSerializer(format, execTime, errCode, 2, new BaseEntity[]{test, test2}, null);        
        result = ser.serializeBaseEntityList();
        System.out.println(result);
        
        cfrTestList = S2CSerializer.deserializeBaseEntityList(result, format, User.class);
        
        // Null and length guards come before indexing. Only test2's email and nickname are
        // compared, ignoring case.
        if (cfrTestList == null || 
                execTime != cfrTestList.getExecTime() || 
                cfrTestList.getStatus() != errCode ||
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
        S2CResObj<Object> cfrTestObj;
        int testObj = 24;
        // The int 24 is autoboxed and sent as the single object payload.
        ser = new S2CSerializer(format, execTime, errCode, testObj);
        result = ser.serializeObj();
        System.out.println(result);
        
        cfrTestObj = S2CSerializer.deserializeObj(result, format);
        if (cfrTestObj == null || 
                execTime != cfrTestObj.getExecTime() || 
                cfrTestObj.getStatus() != errCode ||
                testObj != Integer.parseInt(cfrTestObj.getData().toString())) {
            System.err.println("FAILED Object");
            return;
        }
        System.out.println(cfrTestObj);

        // Object[] test
        S2CResListObj<String> cfrTestListObj;
        String[] objs = new String[]{"ciccio", "pippo"};
        // objs.length (2) sits in the same argument position as the 2 in the entity-list case.
        ser = new S2CSerializer(format, execTime, errCode, objs.length, objs);
        result = ser.serializeListObj();
        System.out.println(result);
        
        // No element class is passed here, unlike the entity cases.
        cfrTestListObj = S2CSerializer.deserializeObjList(result, format);
        
        if (cfrTestListObj == null || 
                execTime != cfrTestListObj.getExecTime() || 
                cfrTestListObj.getStatus() != errCode ||
                cfrTestListObj.getData() == null ||
                cfrTestListObj.getData().length != 2 ||
                !objs[0].equalsIgnoreCase(cfrTestListObj.getData()[0]) ||
                !objs[1].equalsIgnoreCase(cfrTestListObj.getData()[1])) {
            System.err.println("FAILED List Object");
            return;
        }
        System.out.println(cfrTestListObj);
        // Printed only when every stage for this format passes.
        System.out.println("========== SUCCESSFULL END OF TEST WITH " + format + " ======== ");
    }
}
