-- Seal database (context params posealdb-*) for MySQL/MariaDB: the tables of db/poseal-sqlite.sql,
-- which poserver.Server, poserver.AdminSeal and the zoomseal classes read and write.
CREATE TABLE IF NOT EXISTS Users(ID int auto_increment primary key, UserName varchar(100), Password varchar(100), DeptID int,
  DeptName varchar(200), CreateTime datetime, UpdateTime datetime, RoleID int, RoleName varchar(100), EmployNo varchar(50),
  Duty varchar(100), Sex varchar(10), Tel varchar(30), Email varchar(100), Description text, IP varchar(50),
  CertPKCS7 mediumtext, Status varchar(20)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS SysLog(ID int auto_increment primary key, OPDate datetime, OPUserID int, OPUserName varchar(100),
  OPType varchar(50), OPDesc text) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS Seals(ID int auto_increment primary key, SealName varchar(200), SealType varchar(50),
  SignerName varchar(100), SignerID int, DeptID int, DeptName varchar(200), CreateTime datetime, UpdateTime datetime,
  Status varchar(20), Description text, AuthType varchar(50), IssueTo varchar(200), IssueBy varchar(200),
  CertSerialNum varchar(200), ValidFrom datetime, ValidTo datetime, CertPKCS7 mediumtext, SealImage longblob,
  SealImageType varchar(50), VCode varchar(200)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS HTMLSignature(ID int auto_increment primary key, SealID int, PageID varchar(200),
  Signature longtext) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS SealLog(ID int auto_increment primary key, OPDate datetime, OPType varchar(50), SealName varchar(200),
  SealID int, DeptID int, DeptName varchar(200), SignerName varchar(100), CertSerialNum varchar(200), IssueTo varchar(200),
  IssueBy varchar(200), FileName varchar(500)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS RootCerts(ID int auto_increment primary key, CertName varchar(200), CreateTime datetime,
  Description text, CertSerialNum varchar(200), ValidFrom datetime, ValidTo datetime,
  CertPKCS7 mediumtext) DEFAULT CHARSET=utf8mb4;
