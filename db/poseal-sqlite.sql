-- Seal database (context params posealdb-*) for SQLite: the tables that poserver.Server,
-- poserver.AdminSeal and the zoomseal classes read and write.
CREATE TABLE IF NOT EXISTS Users(ID integer primary key autoincrement, UserName text, Password text, DeptID int, DeptName text,
  CreateTime datetime, UpdateTime datetime, RoleID int, RoleName text, EmployNo text, Duty text, Sex text, Tel text, Email text,
  Description text, IP text, CertPKCS7 text, Status text);
CREATE TABLE IF NOT EXISTS SysLog(ID integer primary key autoincrement, OPDate datetime, OPUserID int, OPUserName text, OPType text, OPDesc text);
CREATE TABLE IF NOT EXISTS Seals(ID integer primary key autoincrement, SealName text, SealType text, SignerName text, SignerID int,
  DeptID int, DeptName text, CreateTime datetime, UpdateTime datetime, Status text, Description text, AuthType text, IssueTo text,
  IssueBy text, CertSerialNum text, ValidFrom datetime, ValidTo datetime, CertPKCS7 text, SealImage blob, SealImageType text, VCode text);
CREATE TABLE IF NOT EXISTS HTMLSignature(ID integer primary key autoincrement, SealID int, PageID text, Signature text);
CREATE TABLE IF NOT EXISTS SealLog(ID integer primary key autoincrement, OPDate datetime, OPType text, SealName text, SealID int,
  DeptID int, DeptName text, SignerName text, CertSerialNum text, IssueTo text, IssueBy text, FileName text);
CREATE TABLE IF NOT EXISTS RootCerts(ID integer primary key autoincrement, CertName text, CreateTime datetime, Description text,
  CertSerialNum text, ValidFrom datetime, ValidTo datetime, CertPKCS7 text);
