clest-lex 1
你好	ni3 hao3	900
你	ni3	800
好	hao3	780
号	hao4	300
拟	ni3	120
泥	ni2	110
拟好	ni3 hao3	60
你好啊	ni3 hao3 a5	200
啊	a5	300
吗	ma5	700
妈	ma1	400
马	ma3	350
中国	zhong1 guo2	850
中	zhong1	500
国	guo2	450
中文	zhong1 wen2	400
双拼	shuang1 pin1	600
双	shuang1	300
拼	pin1	280
拼音	pin1 yin1	500
我	wo3	900
我们	wo3 men5	700
喜欢	xi3 huan1	700
我喜欢	wo3 xi3 huan1	300
喜	xi3	300
欢	huan1	250
输入	shu1 ru4	650
输入法	shu1 ru4 fa3	300
输	shu1	250
入	ru4	240
今天	jin1 tian1	700
今	jin1	300
天	tian1	400
明天	ming2 tian1	500
天气	tian1 qi4	400
多余	duo1 yu2	300
多	duo1	500
余	yu2	200
周五	zhou1 wu3	400
见	jian4	450
下午	xia4 wu3	400
三点	san1 dian3	300
请	qing3	400
带上	dai4 shang4	250
笔记	bi3 ji4	300
保留	bao3 liu2	300
这段	zhe4 duan4	200
删掉	shan1 diao4	250
学习	xue2 xi2	500
西安	xi1 an1	300
先	xian1	400
现在	xian4 zai4	500
行	xing2	400
行	hang2	200
银行	yin2 hang2	300
谢谢	xie4 xie4	500
朋友	peng2 you3	400
时间	shi2 jian1	400
工作	gong1 zuo4	400
键盘	jian4 pan2	300
的	de5	900
是	shi4	850
不	bu4	800
在	zai4	750
了	le5	700
有	you3	650
人	ren2	600
这	zhe4	600
很	hen3	500
说	shuo1	450
去	qu4	450
