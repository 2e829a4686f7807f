package com.jalvelor.mailer;

import com.jalvelor.mailer.vo.EmailVO;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Builds one notification email from the arguments and hands it to a TrmMailer.
 */
public class TrmSendMail {

	// Have a mailer
	private TrmMailer vmailer;
	// Prepare the email to be sent
	private EmailVO notifEmail;

	// Retrieve current date and time
	public static String now() {
		Calendar cal = Calendar.getInstance();
		// Gives a 24-hour clock with zero-padded fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(cal.getTime());
	}  
	// Preparing settings to send the email
	public void setup(String mailHost, int mailPort, String mailFrom, String fileName, String trmUser, String altUser, String[] addressTo) { 

	String mailUser = null;
    String emailMsg = null;
    // Create the Mailer
    vmailer = new TrmMailer(mailHost,mailPort,mailFrom,"");
	// Prepare the email to be sent
    notifEmail = new EmailVO();
	// From
	notifEmail.setFromEmailAddr(mailFrom); 
	// Subject
	notifEmail.setSubject(fileName.toUpperCase());
	System.out.println("Email subject"+fileName.toUpperCase());
	// Message
    emailMsg = fileName + " was posted on Teradata SFTP on " + now();
	notifEmail.setMessageBody(emailMsg); 
	// Null if the lookup finds no row or fails.
	mailUser = getDbData.getUserMail(trmUser, altUser);
	
	// Overwrites the last slot, so the caller must leave it free; an empty array throws
	// ArrayIndexOutOfBoundsException.
	addressTo[addressTo.length-1] = mailUser;
	
	// To
	notifEmail.setToEmailAddr(addressTo);
		
}	
	
	/**
	 * Only queues the email; delivery happens on the mailer thread. setup must run first, or
	 * vmailer is null.
	 */
	public void send() {
	// Queue up the email to be sent by the TrmMailer
	vmailer.sendEmail(notifEmail);
	}
}
