/*
 * Holds one email's sender, recipient list, subject, body, content type and attachments as plain
 * fields that TrmMailer reads when it sends. The shorter constructors pass null for what they omit
 * to the six-argument one, and any field not given stays null.
 */
package com.jalvelor.mailer.vo;

/**
 * The EmailVO is a value object to encapsulate an email message
 *
 */
public class EmailVO {

	// sender@mail.example
	private String fromEmailAddr;
	
	// {recipient1@mail.example,recipient2@mail.example,recipient3@mail.example}
	private String[] toEmailAddr;
	// [Report Daily]
	private String subject;
	// Please see attached and have a great day!
	private String messageBody;
	// Whether email is formatted in HTML or plain text
	private String contentType;
	
	// {any attached file objects}
	private AttachmentVO[] attachments;
	
	public EmailVO() {
		
	}
	
	/**
	 * Passes null for both content type and attachments.
	 */
	public EmailVO(String fromEmailAddr, String[] toEmailAddr, String subject, String messageBody) {
		this(fromEmailAddr,toEmailAddr,subject,messageBody,null,null);
	}

	public EmailVO(String fromEmailAddr, String[] toEmailAddr, String subject, String messageBody, String contentType) {
		this(fromEmailAddr,toEmailAddr,subject,messageBody,contentType,null);
	}
	
	/**
	 * Keeps the recipient and attachment arrays by reference, so later changes to the caller's
	 * arrays also show up in this object.
	 */
	public EmailVO(String fromEmailAddr,
					String[] toEmailAddr,
					String subject,
					String messageBody,
					String contentType,
					AttachmentVO[] attachments) {
		this.fromEmailAddr = fromEmailAddr;
		this.toEmailAddr = toEmailAddr;
		this.subject = subject;
		this.messageBody = messageBody;
		this.attachments = attachments;
		this.contentType = contentType;
	}

	public String getFromEmailAddr() {
		return fromEmailAddr;
	}

	
	public void setFromEmailAddr(String fromEmailAddr) {
		this.fromEmailAddr = fromEmailAddr;
	}

	
	public String[] getToEmailAddr() {
		return toEmailAddr;
	}

	
	public void setToEmailAddr(String[] toEmailAddr) {
		this.toEmailAddr = toEmailAddr;
	}

	
	public String getSubject() {
		return subject;
	}

	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	
	public String getMessageBody() {
		return messageBody;
	}

	/**
	 * There is no setter for content type, so it stays null unless given to the five- or
	 * six-argument constructor.
	 */
	public String getContentType() {
		return contentType;
	}
	
	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
	
	public AttachmentVO[] getAttachments() {
		return attachments;
	}
	
	public void setAttachments(AttachmentVO[] attachments) {
		this.attachments = attachments;
	}
		
}
