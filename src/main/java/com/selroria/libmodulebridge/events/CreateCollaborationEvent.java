/*
 * Holds the request and response shapes for creating a collaboration. The event is a REST status
 * that carries the create info in param, plus a coId string. CollaborationCreateInfo holds the
 * fields sent to the server, nesting the trouble record, speech, pictures, documents with their
 * modifications, contacts and binds. Arg extends it with attachments still on the device and an
 * optional patrol link. Several nested types override equals and hashCode so lists of them compare
 * by a key field rather than by identity.
 */
package com.selroria.libmodulebridge.events;

import com.selroria.lubanmobile.job.RestInvoker;
import com.selroria.mylubancommon.events.CollaborationEntity;

import java.io.Serializable;
import java.util.List;

public class CreateCollaborationEvent extends RestInvoker.RestStatus {
	public static final int TypeDOC = 1;

	public static final int TYPEFORM = 2;

	public CollaborationCreateInfo param;

	public String coId;

	/**
	 * Adds device-side attachments, referenced by local path in AttachmenFile, and a patrol-record
	 * link reused from SavePatrolCoEvent to the ordinary create fields.
	 */
	public static class Arg extends CollaborationCreateInfo {
		public AttachmenFile files;

		public SavePatrolCoEvent.RsLogCoParam patrolCo;
	}

	public static class CoDocModifyInfo implements Serializable {
		public Integer type;

		public String contents = "";

		public Integer width;

		public Integer height;

		public Double xAxis;

		public Double yAxis;

		public String font = "";

		public Integer fontSize = 0;

		public Integer page;

		public String signatureUuid = "";

		/**
		 * Two modifications match when type, contents, font, font size and page are equal and both
		 * coordinates differ by less than 1. Width, height and signatureUuid are not compared. For
		 * example xAxis 10.2 and 10.9 differ by 0.7 and count as the same spot, while 10.2 and
		 * 11.3 do not.
		 */
		@Override
		public boolean equals(Object o){
			CoDocModifyInfo cm = (CoDocModifyInfo)o;
			return type.intValue() == cm.type.intValue() &&
					contents.equals(cm.contents) &&
					font.equals(cm.font) &&
					(fontSize.intValue() == cm.fontSize.intValue()) &&
					(page.intValue() == cm.page.intValue()) &&
					(Math.abs(xAxis - cm.xAxis) < 1) &&
					(Math.abs(yAxis - cm.yAxis) < 1);
		}

		/**
		 * Hashes contents only, which equals also compares exactly, so matching modifications
		 * share a hash even when their coordinates differ slightly.
		 */
		public int hashCode(){
			return contents.hashCode();
		}
	}

	public static class CollaborationCreateInfo {
		public String name;
		public String deptId;
		public Integer ppid;
		public Double xaxis;
		public Double yaxis;
		public Double zaxis;

		public Integer bindType;

		public String typeId;

		public String priority;

		public String collaborator;

		public String deadline;

		public CoTroubleParam dangerLib;

		public CoSpeech speach;

		public List<CoPicture> pictures;

		public List<CoCreateDocInfo> docs;

		public List<CoContract> contracts;

		public String desc;

		public String docId;

		public List<CollaborationEntity.CoBind> binds;

		public String markerid;

		public String pdfKey;
		public Integer status;
		public Integer pageNum;
	}

	public static class CoTroubleParam {
		public String dangerTypeId;

		public String dangerTypeName;

		public String dangerFactorId;

		public String dangerFactorName;

		public String description;

		public String content;
	}

	public static class CoSpeech {
		public String uuid;

		public String md5;

		public Long size;

		public Long duration;
	}

	public static class CoPicture {
		public String name;

		public String md5;

		public Long size;

		public String uuid;

		public String thumbnailUuid;

		public String thumbnailMd5;

		public Long thumbnailSize;

		/**
		 * Pictures are identified by md5 alone, so the same bytes under another name or uuid
		 * compare equal, and hashCode uses the same key.
		 */
		@Override
		public boolean equals(Object o){
			CoPicture cp = (CoPicture)o;
			return md5.equals(cp.md5);
		}
		public int hashCode(){
			return md5.hashCode();
		}
	}

	public static class CoCreateDocInfo implements Serializable {
		public String name;

		public String md5;

		public Long size;

		public String uuid;

		public boolean needSign; //标记文档是否需要签名

		public List<CoDocModifyInfo> modifys;

		public Integer sourceType;
	}

	public static class CoContract {
		public String username;
		public boolean needSign;

		/**
		 * Contacts are identified by username only; needSign takes no part, so one user listed
		 * twice with different needSign values counts as a duplicate.
		 */
		@Override
		public boolean equals(Object o){
			CoContract cc = (CoContract)o;
			return cc.username.equals(username);
		}

		@Override
		public int hashCode(){
			return username.hashCode();
		}
	}

	/**
	 * Attachments for Arg that still live on the device: forms and photos are found by localPath,
	 * and the speech clip carries its duration as a primitive long.
	 */
	public static class AttachmenFile {
		public List<Form> forms;

		public List<Photo> photos;

		public Speech speech;
	}

	public static class Form {
		public String originalUuid;

		public String localPath;

		public Integer sourceType;

		public boolean needSign; //标记是否需要签名
	}

	public static class Photo {
		public String localPath;

		public String suffix;

		public String fileName;
	}

	public static class Speech {
		public String localPath;

		public long duration;
	}

	public static class ProjInfo implements Serializable {
		public String deptId;
		public Integer ppid;
		public String projType;
		public String projName;
		public String deptName;
		public String subType; //所属项目专业
		public String modelUuid;  //所属模型uuid
		public int productId;
		public String title;

		public ProjInfo() {

		}

		/**
		 * Leaves productId at 0 and title null; callers that need them set those public fields
		 * afterwards.
		 */
		public ProjInfo(String deptId, Integer ppid, String projtype, String projName, String deptName, String subType, String modelUuid) {
			this.deptId = deptId;
			this.ppid = ppid;
			this.projType = projtype;
			this.projName = projName;
			this.deptName = deptName;
			this.subType = subType;
			this.modelUuid = modelUuid;
		}

	}

}
