package com.jalvelor.mailer;

/**
 * Sends a notification email via an SMTP client.
 * Arguments, in order: mailHost, mailFrom, fileName, trmUser, altUser, then the recipient addresses,
 * then the SMTP port number and finally the size of the recipient list.
 * The last slot of the recipient list is filled with the email address looked up for trmUser.
 */
public class TrmSendNotification {
	
	/**
	 * @param args the list of arguments
	 */
		public static void main(String[] args) {	
			int j = 0;
			int portIndex = 0;
			int countIndex = 0;
			int recipients = 0;
			if (args.length == 0)
			{
				// With no arguments, the program exits with status 0.
				System.exit(0);
			}
			// The port and the recipient count are the last two arguments. With 9 arguments, 0-4 are
			// fixed, 5-6 are addresses, 7 is the port and 8 is the count.
			portIndex = args.length - 2; countIndex = args.length - 1;
			recipients = Integer.parseInt(args[countIndex]);
			TrmSendMail trmsend = new TrmSendMail();
			// The count must exceed the address arguments by one to leave the last slot free for
			// the looked-up address.
			String[] addressTo = new String[recipients];
			int portMail = Integer.parseInt(args[portIndex]);
			for(int i = 5; i < portIndex; i++) { 
				addressTo[j] = args[i];
				j++;
			}
				// Prepare the mailer and the notification email from the arguments
			try {
				trmsend.setup(args[0], portMail, args[1], args[2], args[3], args[4], addressTo);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
			try {
				// Use this object to send an email
				trmsend.send();
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
