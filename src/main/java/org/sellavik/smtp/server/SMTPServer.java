package org.sellavik.smtp.server;

/**
 * The SMTP server that a session belongs to, as handed to a MessageContext.
 */
public class SMTPServer
{
}
