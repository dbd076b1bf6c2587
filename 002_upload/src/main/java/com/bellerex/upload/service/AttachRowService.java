/*
 * Records which attachments belong to which field of which form record. It writes one relation row
 * per attachment through the inherited save. It also keeps a Redis hash "projectObj", keyed
 * className_filedName_entityId, whose value is a JSON AttachRow holding a comma-joined list of
 * attachment ids. Reads use that hash only, then resolve each id against the "uploadFile" hash.
 * Deletes remove sys_project rows with SQL and drop the matching hash field. updateAttachmentRow
 * clears both before it calls saveAttachRelation again.
 */
package com.bellerex.upload.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bellerex.mybatis.ty.service.BaseService;
import com.bellerex.upload.domain.AttachRow;
import com.bellerex.upload.domain.Attachment;
import com.bellerex.upload.mapper.AttachRowMapper;
import com.bellerex.util.lang.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * 附件关系记录
 *
 */
@Service("attachRowService")
public class AttachRowService extends BaseService<AttachRowMapper, AttachRow>{

	@Resource(name = "redisTemplate")
    private RedisTemplate<String, Object> redisTemplate;
	
	/**
	 * 保存表单的附件关系
	 * @param entityObject form Object Or requestMap string
	 * @param filedName
	 * @param entityId
	 * @param attachIdArr 附件IDS
	 */
	@SuppressWarnings("unchecked")
	public void saveAttachRelation(Object entityObject,String filedName,String entityId,String[] attachIdArr){
		// A String argument is the class name itself. Any other object gives its runtime class
		// name, so entityObject must not be null here.
		String className = "";
		if(entityObject instanceof String ){
			className = (String)entityObject;
		}else{ 
			className = entityObject.getClass().getName();
		}
		// A null id array saves nothing and leaves the cache untouched.
		if(attachIdArr!=null){
			Optional<String[]> op = Optional.of(attachIdArr);
			// Copied into an effectively final local so the lambda below can read it.
			String finalClassName = className;
			// Each id becomes its own relation row, so a repeated id in the array gives repeated
			// rows.
			op.ifPresent(arr->
				Arrays.asList(arr).stream().forEach(id->{
					AttachRow arc1 = new AttachRow();
					arc1.setAttachmentId(id);
					arc1.setClassName(finalClassName);
					arc1.setFiledName(filedName);
					arc1.setRecordId(entityId);
					save(arc1);
				})
			);	
			
			HashMap<String, String> map = new HashMap<>();
			// For className com.x.Form, filedName photo and entityId 7 the key is
			// com.x.Form_photo_7; getAttachmentList and both delete paths build the same string.
			String key = className+"_"+filedName+"_"+entityId;
			AttachRow arc=new AttachRow();
			String ids = "";
			
			String gethash=(String) redisTemplate.opsForHash().get("projectObj", key);
			JSONObject parseObject = JSON.parseObject(gethash);
			// The ordered set merges cached ids with new ones, keeping first-seen order and
			// dropping repeats: cached "a,b," plus new [b,c] gives a, b, c.
			Set<String> set = new LinkedHashSet<>();
			String attachmentId="";
			if(!ObjectUtils.isEmpty(parseObject)){
				attachmentId = parseObject.getString("attachmentId");
				String[] split = attachmentId.split(",");
				set.addAll(Arrays.asList(split));
			}
			set.addAll(Arrays.asList(attachIdArr));
			// Every id gets a trailing comma, so the merged a, b, c is stored as "a,b,c,".
			for (String value : set) {
				ids+=value+",";
			}
			arc.setAttachmentId(ids);
			arc.setClassName(className);
			arc.setFiledName(filedName);
			arc.setRecordId(entityId);
			

			map.put(key, JSON.toJSONString(arc));
			// Overwrites the hash field with the merged record, so later reads see old and new ids
			// together.
			redisTemplate.opsForHash().put("projectObj",key, JSON.toJSONString(arc));
		}
	}
	
	/**
	 * @param className
	 * @param filedName
	 * @param entityId
	 * @return
	 */
    @SuppressWarnings("unchecked")
	public List<Attachment> getAttachmentList(String className,String filedName,String entityId){
		// Only the Redis hash is read here, never the sys_project rows.
		String json = (String) redisTemplate.opsForHash().get("projectObj",className+"_"+filedName+"_"+entityId);
		List<Attachment> acs = new ArrayList<>();
		AttachRow parseObject = JSON.parseObject(json, AttachRow.class);
		if(!ObjectUtils.isEmpty(parseObject)){
			String attachmentId = parseObject.getAttachmentId();
			if(StringUtil.isNotBlank(attachmentId)){
				// String.split drops the trailing empty piece left by the final comma, so "a,b,"
				// gives exactly two lookups.
				String[] split = attachmentId.split(",");
				for (String attachmentid : split) {
					String parseString = (String) redisTemplate.opsForHash().get("uploadFile",attachmentid);
					Attachment attachment = JSON.parseObject(parseString, Attachment.class);
					// Attachments are added in the stored id order.
					acs.add(attachment);
				}
			}
		}
		return acs;
	}
	/**
	 *
	 * @param entityObject  form Object Or requestMap string
	 * @param filedName
	 * @param entityId
	 * @return
	 */
	public List<Attachment> getAttachmentList(Object entityObject,String filedName,String entityId){
		// Resolves the class name the same way saveAttachRelation does, so both sides build
		// identical cache keys.
		String className = "";
		if(entityObject instanceof String ){
			className = (String)entityObject;
		}else{ 
			className = entityObject.getClass().getName();
		}
		return getAttachmentList(className, filedName, entityId);
	}
	
	/**
	 * 删除附件与表单的关联的记录
	 * @param atttachIdArr
	 */
	protected void deleteAttachmentRow(String[] atttachIdArr){
		// Removes every relation row that points at each attachment id, across all classes, fields
		// and records.
		Optional.of(atttachIdArr)
		.ifPresent(
		   arr->Arrays.asList(arr)
		   .forEach(
				id->{ 
					String deleteSQL = "delete from sys_project where attachmentid = ?"; 
					execNoResultSql(deleteSQL, new Object[] { id });
				   }
		   )
		);
	}
	
	/**
	 * 删除表单所有的附件关联，并且可以删除附件。
	 * @param entityIdArr
	 * @param entityObject
	 * @param filedName
	 * @param isDelAttach
	 */
	@SuppressWarnings("unchecked")
	public void deleteAttachmentRow(String[] entityIdArr,Object entityObject,String filedName,boolean isDelAttach){
		String className = "";
		if(entityObject instanceof String ){
			className = (String)entityObject;
		}else{ 
			className = entityObject.getClass().getName();
		}
		String finalClassName = className;
		Optional.of(entityIdArr)
			.ifPresent(
			   arr->Arrays.asList(arr)
			   .forEach(
					id->{ 
						// Rows for this record, class and field are loaded first so their own row
						// ids are known before anything is deleted.
						String sql = "select ar.* from sys_project ar where ar.recordid=? and ar.classname=? and ar.filedname=?";
						List<AttachRow> ars = findBySql2Entity(sql, new Object[]{id,finalClassName,filedName});
						List<String> arids = new LinkedList<>();
						ars.forEach(ar->{
							// With isDelAttach set, only the sys_attachment row of each linked
							// attachment is deleted as well.
							if(isDelAttach){			
								execNoResultSql("delete from sys_attachment where id=?", new Object[]{ar.getAttachmentId()});
							}
							arids.add(ar.getId());
							// Runs once per row with the same key; repeating the delete of an
							// already removed field has no further effect.
							redisTemplate.opsForHash().delete("projectObj", finalClassName+"_"+filedName+"_"+id); 
						});
						// The relation rows are deleted by their own row ids.
						arids.forEach(arid -> execNoResultSql("delete from sys_project where id=?", new Object[]{arid}));
					   }
			   )
			);		
	}

	/**
	 * 更新操作，先执行删除然后再插入。
	 * @param entityObject
	 * @param filedName
	 * @param entityId
	 * @param attachIdArr
	 */
	public void updateAttachmentRow(Object entityObject,String filedName,String entityId,String[] attachIdArr){
		String className = "";
		if(entityObject instanceof String ){
			className = (String)entityObject;
		}else{ 
			className = entityObject.getClass().getName();
		}
		// Delete then insert: rows and cache field are cleared first, so saveAttachRelation starts
		// from an empty cached list instead of merging with the old ids.
		String deleteSQL = "delete from sys_project where classname=? and recordid = ? and filedname=? ";
		execNoResultSql(deleteSQL, new Object[] {className,entityId,filedName });
		redisTemplate.opsForHash().delete("projectObj", className+"_"+filedName+"_"+entityId);
		// With a null array the record ends up with no attachments.
		if(attachIdArr!=null){
			String finalClassName = className;
			Optional.of(attachIdArr)
			.ifPresent(arr->
				saveAttachRelation(finalClassName, filedName, entityId, attachIdArr)
			);
		}
	}
	
	/**通过附件ID获取附件
	 * @param id
	 * @return 
	 */
	public Attachment getAttachmentById(String id){
		// Looks only in the uploadFile hash, not in sys_attachment.
		String json = (String) redisTemplate.opsForHash().get("uploadFile", id);
		return JSON.parseObject(json, Attachment.class);
	}
	
	
 
}
