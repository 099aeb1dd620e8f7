-- Enterprise seal database (context params zmsealdb-*) for MySQL/MariaDB: the tables that the
-- zoomsealent classes read and write.
CREATE TABLE IF NOT EXISTS Users(ID int auto_increment primary key, LoginName varchar(100), UserName varchar(100),
  LoginMethod varchar(20), DeptName varchar(200), CreateTime datetime, UpdateTime datetime, EmployNo varchar(50), Duty varchar(100),
  Sex varchar(10), PhoneNum varchar(30), PhoneCode varchar(100), Status varchar(20), AllowLocalSign int, KeySN varchar(200),
  PublicKey text, ThumbPrint varchar(200), Password varchar(200), Signature text) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS UserSysLog(ID int auto_increment primary key, OpTime datetime, OpType varchar(50), OpReason varchar(500),
  UserId int, LoginName varchar(100), UserName varchar(100), LoginMethod varchar(20), DeptName varchar(200), CreateTime datetime,
  UpdateTime datetime, EmployNo varchar(50), Duty varchar(100), Sex varchar(10), PhoneNum varchar(30), Status varchar(20),
  KeySN varchar(200), ThumbPrint varchar(200), AllowLocalSign int, Signature text) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS Cert(ID int auto_increment primary key, Req mediumtext, Status varchar(20)) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS Seals(ID int auto_increment primary key, SealName varchar(200), SealType varchar(50), DeptName varchar(200),
  SignerId int, SignerName varchar(100), CreateTime datetime, UpdateTime datetime, Status varchar(20), Memo varchar(500),
  SealImage mediumtext, SealSN varchar(200), IsPrivateSeal int) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS SealImage(ID int auto_increment primary key, ImageName varchar(200), ImageData mediumtext,
  ThnImageData mediumtext) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS UserSealImage(ID int auto_increment primary key, ImageName varchar(200), ImageData mediumtext,
  ThnImageData mediumtext, UserId int) DEFAULT CHARSET=utf8mb4;
