-- The app's local database, shipped as res/raw/ttkdc and copied to ttkdc.db on first use.
-- Rebuild: rm -f src/main/res/raw/ttkdc && sqlite3 src/main/res/raw/ttkdc < src/main/sql/ttkdc.sql

CREATE TABLE billhistory (billcode TEXT, datetime TEXT);
CREATE TABLE senderaddress (linkMan TEXT, tell TEXT, area TEXT, detail TEXT, flag TEXT, num TEXT, type TEXT, customer TEXT);
CREATE TABLE orderlist (orderno TEXT, address TEXT, name TEXT, tel TEXT, detail TEXT, customer TEXT, status TEXT, datetime TEXT);

-- tag 1: the mainland; tag 2: Hong Kong, Macau and Taiwan
CREATE TABLE provinces (_id INTEGER PRIMARY KEY, sname TEXT, tag INTEGER);
CREATE TABLE citys (_id INTEGER PRIMARY KEY, sname TEXT, fname TEXT, province_id INTEGER);
-- city_name matches citys.fname
CREATE TABLE county (_id INTEGER PRIMARY KEY, name TEXT, city_name TEXT, province_name TEXT);

INSERT INTO provinces VALUES (1, '北京', 1), (2, '上海', 1), (3, '广东', 1), (4, '香港', 2), (5, '澳门', 2), (6, '台湾', 2);

INSERT INTO citys VALUES
 (1, '北京', '北京市', 1),
 (2, '上海', '上海市', 2),
 (3, '广州', '广州市', 3),
 (4, '深圳', '深圳市', 3),
 (5, '香港岛', '香港岛', 4),
 (6, '九龙', '九龙', 4),
 (7, '澳门半岛', '澳门半岛', 5),
 (8, '台北', '台北市', 6);

INSERT INTO county VALUES
 (1, '朝阳区', '北京市', '北京市'),
 (2, '海淀区', '北京市', '北京市'),
 (3, '浦东新区', '上海市', '上海市'),
 (4, '黄浦区', '上海市', '上海市'),
 (5, '天河区', '广州市', '广东省'),
 (6, '越秀区', '广州市', '广东省'),
 (7, '南山区', '深圳市', '广东省'),
 (8, '福田区', '深圳市', '广东省'),
 (9, '中西区', '香港岛', '香港'),
 (10, '湾仔区', '香港岛', '香港'),
 (11, '油尖旺区', '九龙', '香港'),
 (12, '花地玛堂区', '澳门半岛', '澳门'),
 (13, '大堂区', '澳门半岛', '澳门'),
 (14, '中正区', '台北市', '台湾'),
 (15, '大安区', '台北市', '台湾');
