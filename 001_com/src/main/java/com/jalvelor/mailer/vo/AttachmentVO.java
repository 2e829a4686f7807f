package com.jalvelor.mailer.vo;

/**
 * A file attached to an EmailVO.
 */
public class AttachmentVO {
}
