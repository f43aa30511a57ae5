-- Example data for the README: an integrated bank HSBC01 whose files live under demo/ and whose SFTP
-- server is the stand-in on localhost:2222, a bank OTHER01 that is not integrated, and four payments:
-- MP0001 and MP0002 confirmed since the schedule UPLOAD last ran, MP0003 and MP0004 two days before.
INSERT INTO TRANSETUP VALUES ('w_misc_pay', 'M-PAY');
INSERT INTO BANK VALUES ('HSBC01', 'Y', 'UNS_HSBC',
	'{"bank_specific_folder":"demo/bank","host_name":"localhost","port":"2222","username":"erp","private_key_file_path":"demo/keys","private_key_file_name":"id_rsa","local_folder":"N"}',
	'payments@bank.example');
INSERT INTO BANK VALUES ('OTHER01', 'N', NULL, NULL, NULL);
INSERT INTO MISC_PAYMENT (TRAN_ID, BANK_CODE, NET_AMT, CONFIRMED, CONF_DATE, PAYEE_NAME, PAYEE_ACCT_NO, PAYEE_IFSC, PAYEE_BANK_NAME) VALUES
	('MP0001', 'HSBC01', 1500.00, 'Y', CURRENT_TIMESTAMP, 'Acme Supplies', '001234567890', 'HSBC0400002', 'HSBC Mumbai'),
	('MP0002', 'HSBC01', 250.50, 'Y', CURRENT_TIMESTAMP, 'Zenith Traders', '009876543210', 'SBIN0000300', 'SBI Fort'),
	('MP0003', 'OTHER01', 99.00, 'Y', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'Local Vendor', '111122223333', 'UTIB0000004', 'Axis Bank'),
	('MP0004', 'HSBC01', 720.00, 'Y', DATEADD('DAY', -2, CURRENT_TIMESTAMP), 'Acme Supplies', '001234567890', 'HSBC0400002', 'HSBC Mumbai');
INSERT INTO MISC_PAYDET VALUES ('MP0001', 1, 'M-VOUC', 'MV0001', NULL), ('MP0002', 1, 'M-VOUC', 'MV0002', NULL);
INSERT INTO MISC_PAYABLES VALUES ('MV0001', 'M-VOUC', 'INV-101', TIMESTAMP '2026-12-01 00:00:00'),
	('MV0002', 'M-VOUC', 'INV-202', TIMESTAMP '2026-12-05 00:00:00');
INSERT INTO SCHEDULE_LOG VALUES ('UPLOAD', DATEADD('HOUR', -1, CURRENT_TIMESTAMP));
