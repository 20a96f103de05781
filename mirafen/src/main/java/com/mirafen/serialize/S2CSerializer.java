package com.mirafen.serialize;

import com.mirafen.entities.BaseEntity;
import com.mirafen.utils.ErrorCodes;
import com.mirafen.utils.SerialFormat;
import com.mirafen.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Class responsible for serialize/deserialize Serializable object 
 * in String according to a serialization format
 */
public class S2CSerializer {

	/** A logger for this class */
	private static Logger log = Logger.getLogger(S2CSerializer.class);    

	/** The Json mapper instance*/
	private static final ObjectMapper mapper = new ObjectMapper();
	/** XML helper */
	private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	/**
	 * Shared by all callers of parseXMLContent, which serializes access through synchronized(db)
	 * because a DocumentBuilder is not thread-safe.
	 */
	private static DocumentBuilder db;
	// static initializer
	static{
		// Must be set before newDocumentBuilder(), since the builder captures the factory settings
		// at creation.
		dbf.setNamespaceAware(true);
		try {
			// incoming content is untrusted: no DOCTYPE, hence no external entities
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// If the feature above is not supported, the exception aborts class loading, so no
			// builder is ever created without the DOCTYPE ban.
			db = dbf.newDocumentBuilder();
		} catch (Exception e) {
			log.fatal("Cannot create XML builder due to "+e);
			// Rethrown so the class fails to initialize instead of leaving db null, which would
			// later throw on synchronized(db).
			throw new RuntimeException("Cannot create XML builder",e);
		}
	}
	/** currentSide: client or server */
	private boolean m_isClientSide = false;
	/** Request optional id */
	private long m_id = -1;
	/** ExecTime */
	private double m_execTime = 0;
	/** Tot items when returning a List */
	private int m_totNum = 0;
	/** Response result code */
	private ErrorCodes m_res = ErrorCodes.FAIL;
	/** Serialization format */
	private SerialFormat m_format= null;
	/** Misc data */
	private HashMap<String,String> m_misc = null;
	/** Object to serialize */
	private Object m_objectToSerialize =  null;
	/** Objects to serialize */
	private Object[] m_objectsToSerialize =  null;
	/** S2CEntity to serialize */
	private BaseEntity m_entityToSerialize =  null;
	/** S2CEntities to serialize */
	private BaseEntity[] m_entitiesToSerialize =  null;

	/** 
	 * Class constructor
	 */
	private S2CSerializer(SerialFormat format,long id){
		// Client-side instances build request wrappers that carry m_id; execTime, res and totNum
		// keep their defaults.
		m_isClientSide = true;
		m_format = format;
		m_id = id;
	}

	/** 
	 * Class constructor
	 */
	private  S2CSerializer(SerialFormat format,double execTime,ErrorCodes res,HashMap<String,String> misc,int totNum) {
		// Server-side instances build response wrappers; m_id stays -1.
		m_isClientSide = false;
		m_format = format;

		m_execTime = execTime;
		m_totNum = totNum;

		m_res = res;

		m_misc = misc;		

	}

	/** 
	 * Constructor for {@link S2CResBaseEntity}
	 */
	public S2CSerializer(SerialFormat format,double execTime,ErrorCodes res,BaseEntity entityToSerialize) {
		// A single entity counts as one item in totNum.
		this(format, execTime,res, null,1);
		this.m_entityToSerialize =  entityToSerialize;

	}

	/** 
	 * Constructor for {@link S2CResListObj}
	 */
	public S2CSerializer(SerialFormat format,double execTime,ErrorCodes res, int totNum, Object[] objectsToSerialize) {
		this(format,execTime,res, null,totNum);
		this.m_objectsToSerialize =  objectsToSerialize;

	}

	/** 
	 * Constructor for {@link S2CResListBaseEntity}
	 */
	public S2CSerializer(SerialFormat format,double execTime,ErrorCodes res, int totNum ,BaseEntity[] entitiesToSerialize,HashMap<String,String> misc) {
		this(format, execTime, res, misc,totNum);
		this.m_entitiesToSerialize =  entitiesToSerialize;
	}

	/** 
	 * Constructor for {@link S2CResObj}
	 * @param format serialization format
	 * @param execTime execution time to evaluate the processing of 
	 * the operation required from the server
	 * @param res result code of the remote operation
	 * @param objectToSerialize object to serialize
	 */
	public S2CSerializer(SerialFormat format,double execTime, ErrorCodes res,Object objectToSerialize){
		// A single object counts as one item in totNum.
		this(format,execTime,res,null,1);
		this.m_objectToSerialize = objectToSerialize;
	}

	/** 
	 * Constructor for {@link S2CRequestObj}
	 * @param format serialization format
	 * @param id request id
	 * @param objectToSerialize object to serialize
	 */
	public S2CSerializer(SerialFormat format,long id,Object objectToSerialize){
		this(format,id);
		this.m_objectToSerialize = objectToSerialize;
	}

	/** 
	 * Constructor for {@link S2CRequestListObj}
	 * @param format serialization format
	 * @param id request id
	 * @param objectsToSerialize objects list to serialize
	 */
	public S2CSerializer(SerialFormat format,long id, Object[] objectsToSerialize) {
		this(format, id);
		this.m_objectsToSerialize =  objectsToSerialize;
	}

	/** 
	 * Constructor for {@link S2CRequestBaseEntity}
	 * @param format serialization format
	 * @param id request id
	 * @param entityToSerialize entity to serialize
	 */
	public S2CSerializer(SerialFormat format,long id,BaseEntity entityToSerialize) {
		this(format,id);
		this.m_entityToSerialize =  entityToSerialize;
	}

	/** 
	 * Constructor for {@link S2CRequestListBaseEntity}
	 * @param format serialization format
	 * @param id request id
	 * @param entitiesToSerialize entities list to serialize
	 */
	public S2CSerializer(SerialFormat format, long id, BaseEntity[] entitiesToSerialize) {
		this(format,id);
		this.m_entitiesToSerialize =  entitiesToSerialize;
	}

	/** 
	 * Returns the serialization of an {@link BaseEntity} object
	 */
	public <T extends BaseEntity> String serializeBaseEntity(){
		// With no payload the result is an empty string rather than an error, the same value
		// serialize returns on failure.
		if (m_entityToSerialize==null)
			return "";
		S2CSerializable ser = null;
		// Chooses the request or the response wrapper from the constructor that was used, not from
		// the payload.
		if (m_isClientSide)
			ser= new S2CRequestBaseEntity<T>(m_id, m_entityToSerialize);
		else
			ser = new S2CResBaseEntity<T>(m_execTime, m_res, m_entityToSerialize);
		return serialize(ser);
	}

	/** 
	 * Returns the serialization of a BaseEntity list object
	 */
	public <T extends BaseEntity> String serializeBaseEntityList(){
		if (m_entitiesToSerialize==null)
			return "";
		S2CSerializable ser = null;
		if (m_isClientSide)
			ser= new S2CRequestListBaseEntity<T>(m_id,m_entitiesToSerialize);
		else
			ser = new S2CResListBaseEntity<T>(m_execTime, m_res,m_entitiesToSerialize,m_totNum,m_misc);

		return serialize(ser);
	}

	/** 
	 * Returns the serialization of an object
	 */
	public <T> String serializeObj(){
		if (m_objectToSerialize==null)
			return "";
		S2CSerializable ser = null;
		if (m_isClientSide)
			ser= new S2CRequestObj<T>(m_id,m_objectToSerialize);
		else
			ser = new S2CResObj<T>(m_execTime, m_res, m_objectToSerialize);
		return serialize(ser);
	}

	/** 
	 * Returns the serialization of an object list
	 */
	public <T> String serializeListObj(){
		if (m_objectsToSerialize==null)
			return "";
		S2CSerializable ser = null;
		if (m_isClientSide)
			ser= new S2CRequestListObj<T>(m_id, m_objectsToSerialize);
		else
			ser = new S2CResListObj<T>(m_execTime, m_res, m_objectsToSerialize,m_totNum);
		return serialize(ser);		
	}

	/** 
	 * Deserialize {@link S2CResBaseEntity} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @param clazz Entity class
	 * @return {@link S2CResBaseEntity} object or null in case of error
	 */
	public static<T extends BaseEntity> S2CResBaseEntity<T> deserializeBaseEntity(String content,SerialFormat format, Class<T> clazz){
		// Every deserializer returns null for null or empty content, so callers must check for
		// null.
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CResBaseEntity<T> result = new S2CResBaseEntity< T >();
		if (S2CSerializer.deserialize(format,content,result,clazz)==null)
			return null;
		return result;

	}

	/** 
	 * Deserialize {@link S2CResListBaseEntity} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @param clazz Entity class
	 * @return {@link S2CResListBaseEntity} object or null in case of error
	 */
	public static<T extends BaseEntity> S2CResListBaseEntity<T> deserializeBaseEntityList(String content,SerialFormat format, Class<T> clazz){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CResListBaseEntity<T> result = new S2CResListBaseEntity<T>();
		if (S2CSerializer.deserialize(format,content,result,clazz)==null)
			return null;
		return result;

	}
	/** 
	 * Deserialize {@link S2CResObj} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @return {@link S2CResObj} object or null in case of error
	 */
	public static S2CResObj<Object> deserializeObj(String content,SerialFormat format){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CResObj<Object> result = new S2CResObj<Object>();
		// Object.class as the item class leaves the item type to the wrapper's parser.
		if (S2CSerializer.deserialize(format,content,result,Object.class)==null)
			return null;
		return result;

	}

	/** 
	 * Deserialize {@link S2CResListObj} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @return {@link S2CResListObj} object or null in case of error
	 */
	public static S2CResListObj<String> deserializeObjList(String content,SerialFormat format){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CResListObj<String> result = new S2CResListObj<String>();
		// List payloads of plain objects are always read back as Strings.
		if (S2CSerializer.deserialize(format,content,result,String.class)==null)
			return null;
		return result;
	}

	/** 
	 * Deserialize {@link S2CRequestBaseEntity} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @param clazz Entity class
	 * @return {@link S2CRequestBaseEntity} object or null in case of error
	 */
	public static<T extends BaseEntity> S2CRequestBaseEntity<T> deserializeReqBaseEntity(String content,SerialFormat format, Class<T> clazz){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CRequestBaseEntity<T> result = new S2CRequestBaseEntity<T>();
		if (S2CSerializer.deserialize(format,content,result,clazz)==null)
			return null;
		return result;

	}

	/** 
	 * Deserialize {@link S2CRequestListBaseEntity} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @param clazz Entity class
	 * @return {@link S2CRequestListBaseEntity} object or null in case of error
	 */
	public static<T extends BaseEntity> S2CRequestListBaseEntity<T> deserializeReqBaseEntityList(String content,SerialFormat format, Class<T> clazz){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CRequestListBaseEntity<T> result = new S2CRequestListBaseEntity<T>();
		if (S2CSerializer.deserialize(format,content,result,clazz)==null)
			return null;
		return result;

	}
	/** 
	 * Deserialize {@link S2CRequestObj} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @return {@link S2CRequestObj} object or null in case of error
	 */
	public static S2CRequestObj<Object> deserializeReqObj(String content,SerialFormat format){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CRequestObj<Object> result = new S2CRequestObj<Object>();
		if (S2CSerializer.deserialize(format,content,result,Object.class)==null)
			return null;
		return result;

	}

	/** 
	 * Deserialize {@link S2CRequestListObj} object
	 * @param content content to deserialize
	 * @param format format expected
	 * @return {@link S2CRequestListObj} object or null in case of error
	 */
	public static S2CRequestListObj<String> deserializeReqObjList(String content,SerialFormat format){
		if (Utils.isNullOrEmpty(content)){
			log.error("Content is empty");
			return null;
		}
		S2CRequestListObj<String> result = new S2CRequestListObj<String>();
		if (S2CSerializer.deserialize(format,content,result,String.class)==null)
			return null;
		return result;
	}

	/** Serialize the content
	 * @return serialization of the given object, empty string in case of error
	 */
	protected String serialize(S2CSerializable ser){
		// A null m_format throws NullPointerException here, because switching on a null enum is
		// not allowed.
		switch (m_format){
		case JSON:
		{
			try {
				// Only the JSON path declares IOException; an error is logged and turned into "".
				return ser.getJsonContent();
			} catch (IOException e) {
				log.error("Cannot serialize object "+this+" due to "+e);
				return "";

			}
		}
		case XML:
		{

			// Exceptions thrown by the XML path are not caught here and reach the caller.
			return ser.getXMLContent();
		}
		default:
			// Formats other than JSON and XML produce "", which looks the same as an empty
			// payload.
			return "";			
		}

	}

	/** Deserialize the content
	 * @param format format of the serialized version
	 * @param content serialized content of the object
	 * @param result object to fill
	 * @param clazz class of the contained items
	 * @return the filled result object, or null in case of error
	 */
	protected static S2CSerializable deserialize(SerialFormat format,String content,S2CSerializable result,Class<?> clazz) {

		switch (format){
		case JSON:
		{
			try {
				// Syntax errors and parse failures both end up in the catch, so result is never
				// returned half-filled on an exception.
				JsonNode jsonNode=  mapper.readTree(content);
				result.parseJsonContent(jsonNode,clazz);
			} catch (Exception e) {
				// The full incoming content is written to the log.
				log.error("Cannot deserialize content: "+content+ " due to "+e);
				return null;
			} 
			return result;
		}
		case XML:
		{

			// parseXMLContent already logs the cause, so null is simply passed on.
			Element root =  parseXMLContent(content);
			if (root==null)
				return null;			
			// Unlike the JSON path, exceptions from the XML parse are not caught.
			result.parseXMLContent(root,clazz);
			return result;
		}
		default:
			log.error("Unknown SerialFormat");
			return null;

		}
	}
	/** Check and parse the XML content
	 * @param content serialized content of the object
	 * @return root element of the document
	 */
	protected static  Element parseXMLContent(String content){
		//no content
		if (Utils.isNullOrEmpty(content))
		{
			log.error("XML is null or empty");
			return null;
		}	   		
		Document xml = null;
		StringReader sr = new StringReader(content);
		try {
			// Holding the lock serializes every XML parse across all threads.
			synchronized(db){
				xml = db.parse(new InputSource(sr));
				if (xml!=null)
					return xml.getDocumentElement();
			}
		} catch (Exception e) {
			log.error("reading XML: "+content);
			log.error("Cannot read incoming xml due to "+e);
			return null;
		}finally{
			// sr is never null at this point; closing a StringReader frees no outside resource.
			if(sr!=null)
				sr.close();
		}
		// Reached only when parse returns null without throwing.
		return null;	    	
	}

}
