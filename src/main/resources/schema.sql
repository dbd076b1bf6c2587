create table if not exists sys_attachment (
    id varchar(32) not null primary key,
    attachname varchar(500),
    physicalname varchar(500),
    blobentityid varchar(255),
    bucketname varchar(255),
    attachtype varchar(10),
    filename varchar(500),
    filesize varchar(30),
    uploadtime varchar(255),
    duration varchar(255)
) default charset = utf8mb4;

create table if not exists sys_project (
    id varchar(32) not null primary key,
    attachmentid varchar(32),
    classname varchar(500),
    filedname varchar(255),
    recordid varchar(255)
) default charset = utf8mb4;

create table if not exists sys_attachment_blobentity (
    id varchar(32) not null primary key,
    attachcontent longblob
) default charset = utf8mb4;
