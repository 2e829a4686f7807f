package com.jalvelor.mailer;

import com.jalvelor.mailer.comms.Mailer;
import com.jalvelor.mailer.vo.EmailVO;

import java.util.LinkedList;
import java.util.Queue;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

/**
 * The TrmMailer is the only class users of the package must access.  Its constructors initialize an email
 * queue and start a mailer thread that handles emails asynchronously.  The sendEmail method send a new
 * email to the queue, waking up the mailer thread when a new email is put on the queue
 */
public class TrmMailer {

	/**
	 * The single background thread that delivers emails; every constructor creates and starts it.
	 */
	private MailerThread mThread;

	public TrmMailer(String mailHost) {
		mThread = new MailerThread(mailHost);
	}

	public TrmMailer(String mailHost, int mailPort, String mailUser, String mailPassword) {
		mThread = new MailerThread(mailHost,mailPort,mailUser,mailPassword);
	}

	public void sendEmail(EmailVO email) {
		mThread.queueEmail(email);
	}

	public void sendEmail(String fromEmailAddr, String[] toEmailAddr, String subject, String messageBody) {
		mThread.queueEmail(convertToEmailVO(fromEmailAddr,toEmailAddr,subject,messageBody));
	}

	private EmailVO convertToEmailVO(String fromEmailAddr, String[] toEmailAddr, String subject, String messageBody) {
		return new EmailVO(fromEmailAddr,toEmailAddr,subject,messageBody);
	}


	/**
	 * The MailerThread is a runnable class that is started by the TrmMailer constructors.
	 * It contains the synchronized emailsQueue attribute of the TrmMailer and waits for new emails.
	 *
	 */
	private class MailerThread extends Thread {

		private Queue<EmailVO> emailsQueue;
		private boolean isRunning;
		private boolean usingSmtpAuthentication;

		private String mailHost;
		private int mailPort;
		private String mailUser;
		private String mailPassword;

		public MailerThread(String mailHost) {
			super("MailerThread");
			this.isRunning = true;
			this.emailsQueue = new LinkedList<EmailVO>();
			this.usingSmtpAuthentication = false;
			this.mailHost = mailHost;
			// All fields are assigned before start(), so the new thread sees them once it runs.
			start();
		}

		public MailerThread(String mailHost, int mailPort, String mailUser, String mailPassword) {
			super("MailerThread");
			this.isRunning = true;
			this.emailsQueue = new LinkedList<EmailVO>();
			this.usingSmtpAuthentication = true;
			this.mailHost = mailHost;
			this.mailPort = mailPort;
			this.mailUser = mailUser;
			this.mailPassword = mailPassword;
			start();
		}

		public void queueEmail(EmailVO email) {
			// notify() requires holding the queue's monitor; this lock also keeps offer and poll
			// from interleaving.
			synchronized(emailsQueue) {
				emailsQueue.offer(email);
				emailsQueue.notify();
			}
		}

	    public void run() {
	    	while(isRunning) {
	    		EmailVO emailToSend = null;
	    		try {
	    			synchronized(emailsQueue) {
	    				// Wait until have emails in queue
	    				if (emailsQueue.size() == 0) {
	    					// wait() releases the monitor so queueEmail can add; a wake-up with an
	    					// empty queue, such as from safeStop, leaves poll returning null.
	    					emailsQueue.wait();
	    				}
	    				emailToSend = emailsQueue.poll(); // Remove the email from the queue
	    			}
	    			// If have email to send, send it
	    			if (emailToSend != null) {
	    				processEmail(emailToSend);
	    				// The loop stops after the first email is handed to processEmail, so this
	    				// thread delivers at most one email.
	    				safeStop();
	    			}
	    		} catch(Exception e) {
	    			if (emailToSend != null) {
	    				// The email goes straight back on the queue and is retried on the next
	    				// pass, with no delay.
	    				queueEmail(emailToSend); // Put the email back in the queue to retry later
	    			}
        			e.printStackTrace();
	    		}

	    	}
	    }

		/**
		 * Address and messaging failures are only printed here, so those emails are not requeued
		 * by run().
		 */
		private void processEmail(EmailVO email) {
			try {
				if (!usingSmtpAuthentication) {
					Mailer.sendMail(mailHost, email.getFromEmailAddr(), email.getToEmailAddr(), email.getSubject(), email.getMessageBody(), email.getContentType());
				} else {
					Mailer.sendMail(mailHost,mailPort,mailUser,mailPassword, email.getFromEmailAddr(), email.getToEmailAddr(), email.getSubject(), email.getMessageBody(), email.getContentType());
				}
			} catch (AddressException e) {
				e.printStackTrace();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}

	    public void safeStop() {
	    	isRunning = false;
	    	synchronized(emailsQueue) {
	    		// Wakes the thread if it is waiting on an empty queue, so it can see isRunning is
	    		// false and leave the loop.
	    		emailsQueue.notify();
	    	}
	    }
	}
}
